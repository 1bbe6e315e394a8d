/*
 * Verifies an RSA signature over SHA-256 (PKCS#1 v1.5 through RSADigestSigner) using a key taken
 * from an X.509 SubjectPublicKeyInfo. Any failure during parsing or verification yields false
 * rather than an exception.
 */
package com.sdk.common;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

public class RSAUtils {
    public static boolean checkSignature(SubjectPublicKeyInfo subjectPublicKeyInfo, byte[] signature, byte[] data){
        RSADigestSigner rsaSigner = new RSADigestSigner(new SHA256Digest());

        try {
            RSAPublicKey rsaPublicKey = null;
            try {
                // If the key bytes fail to parse, rsaPublicKey stays null, and the next line
                // throws, which the outer catch turns into false.
                rsaPublicKey = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(subjectPublicKeyInfo.getPublicKeyData().getBytes()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The first false puts the signer in verify mode; the key parameters are marked
            // public.
            rsaSigner.init(false, new RSAKeyParameters(false, rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent()));
            rsaSigner.update(data, 0, data.length);

            return rsaSigner.verifySignature(signature);
        }catch (Exception ex) {
            return false;
        }
    }
}
