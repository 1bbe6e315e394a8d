/*
 * Turns PEM text into a PKCS#1 RSA private key structure, and runs single-block RSA with PKCS#1
 * v1.5 padding in either direction using only the modulus and public exponent of an RSA public
 * key. Each method builds its own parser or cipher, so calls share no state, and parse or padding
 * failures are mapped to the module's own exceptions.
 */
package com.torrovik.asap.utils.crypto;

import androidx.annotation.NonNull;

import com.torrovik.asap.exception.DecryptException;
import com.torrovik.asap.exception.EncryptException;
import com.torrovik.asap.exception.IncorrectKeyException;

import java.io.IOException;
import java.io.StringReader;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.openssl.PEMParser;

public class RSAUtils {

    @NonNull
    public static RSAPrivateKey privateKeyFromPem(@NonNull String pemPrivateKey) throws IncorrectKeyException {
        try (StringReader reader = new StringReader(pemPrivateKey)) {
            try (PEMParser pemReader = new PEMParser(reader)) {
                try {
                    // The cast expects an unencrypted PKCS#8 "PRIVATE KEY" block; any other PEM
                    // object, or null from empty input, makes the cast or parsePrivateKey throw,
                    // which the catch below turns into IncorrectKeyException.
                    PrivateKeyInfo privateKeyInfo = (PrivateKeyInfo) pemReader.readObject();
                    ASN1Encodable asn1PrivateKey = privateKeyInfo.parsePrivateKey();
                    return RSAPrivateKey.getInstance(asn1PrivateKey);
                } catch (Exception e) {
                    throw  new IncorrectKeyException("Incorrect key exception");
                }
            } catch (IOException e) {
                throw new IncorrectKeyException("Incorrect key exception");
            }
        }
    }

    @NonNull
    public static byte[] decryptByPublicKey(RSAPublicKey publicKey, byte[] data) throws DecryptException, IncorrectKeyException {
        if (publicKey == null) {
            throw new IncorrectKeyException("Public key is null");
        }
        // PKCS1Encoding wraps raw RSA in PKCS#1 v1.5 padding; with init(false) below, processBlock
        // applies the public exponent and then strips and checks the padding.
        PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
        CipherParameters key = null;
        // The false flag marks these parameters as a public key; only modulus and public exponent
        // are used.
        key = new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent());
        rsa.init(false, key);
        try {
            // The input must be one full RSA block, as long as the modulus; a wrong block or
            // padding that does not check out raises InvalidCipherTextException.
            return rsa.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            throw new DecryptException("Illegal block size/bad padding");
        }
    }

    @NonNull
    public static byte[] encryptByPublicKey(RSAPublicKey publicKey, byte[] data) throws EncryptException, IncorrectKeyException {
        if (publicKey == null) {
            throw new IncorrectKeyException("Public key is null");
        }
        PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
        CipherParameters key = null;
        key = new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent());
        // True selects encryption, so the input may be at most the modulus length minus 11 bytes,
        // for example 256 − 11 = 245 bytes with a 2048-bit key.
        rsa.init(true, key);
        try {
            return rsa.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            throw new EncryptException("Illegal block size/bad padding");
        }
    }


}
