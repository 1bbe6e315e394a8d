/*
 * Converts Bouncy Castle certificate and RSA key objects into the java.security types. When a
 * conversion fails, it prints the stack trace and returns null.
 */
package com.sdk.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CertUtils {
    public static Certificate convertFromBouncyToJava(org.bouncycastle.asn1.x509.Certificate bouncyCert) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // The certificate is handed over as its DER encoding and parsed again by the
            // platform's X.509 factory.
            return factory.generateCertificate(
                new ByteArrayInputStream(bouncyCert.getEncoded())
            );
        } catch (CertificateException | IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static PrivateKey convertRSAPrivateKeyToJava(RSAPrivateKey rsaPrivateKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // KeyFactory takes PKCS#8, so the bare PKCS#1 RSA key is wrapped in a PrivateKeyInfo
            // with the rsaEncryption identifier and NULL parameters before it is encoded.
            KeySpec privateKeySpec = new PKCS8EncodedKeySpec(new PrivateKeyInfo(
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                rsaPrivateKey).getEncoded());
            // The result is a standard RSA PrivateKey that the platform Signature and Cipher
            // classes accept.
            return keyFactory.generatePrivate(privateKeySpec);
        } catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return null;
    }
}
