/*
 * Routes encryption, decryption, signing and hashing calls to one of the ASAPSigner instances
 * registered under a version string, and is itself an ASAPSigner. The one piece of shared state is
 * lastClientVersionRequest. It starts empty and is set by verify or verifyMD5 to the version whose
 * signer accepted the input, or directly by the setter. Once it names a registered signer, every
 * call goes straight to that signer. Until then, the non-verifying calls fall back to version
 * "2.0" and then "2.1", and return an empty array when neither is registered, so signers must be
 * added with addSigner before use.
 */
package com.torrovik.asap;

import androidx.annotation.NonNull;

import com.torrovik.asap.exception.DecryptException;
import com.torrovik.asap.exception.EncryptException;
import com.torrovik.asap.exception.IncorrectKeyException;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * Chooses among signers registered by version.
 * While no client version is known, verification tries version 2.0 first and then 2.1;
 * the version that succeeds is remembered and used for later calls.
 */
public class SignerFactory implements ASAPSigner {
    /**
     * These fields are public, static and not final, and every fallback lookup reads them at call
     * time, so changing them changes the version keys tried.
     */
    public static String VERSION_RSA_ENCRYPT = "2.0";
    public static String VERSION_RSA_SHA1_SIGN = "2.1";
    private Map<String, ASAPSigner> signers;

    /**
     * The empty string means no version is chosen, because getSigner returns null for it; a
     * version with no registered signer behaves the same way.
     */
    private String lastClientVersionRequest;

    public SignerFactory() {
        signers = new HashMap<>();
        lastClientVersionRequest = "";
    }

    /**
     * The first signer registered for a version wins, and a later call with the same key is
     * ignored; returning this allows chains such as addSigner("2.0", a).addSigner("2.1", b).
     */
    public SignerFactory addSigner(String version, ASAPSigner signer) {
        if (!signers.containsKey(version))
            signers.put(version, signer);
        return this;
    }

    @NonNull
    @Override
    public byte[] encrypt(byte[] input, Certificate clientPublicKey) throws IncorrectKeyException, EncryptException {
        ASAPSigner signer = getFirstNeedSigner();
        // With no usable signer the caller gets an empty array rather than an exception; decrypt,
        // sign and md5 follow the same rule.
        if (signer == null) {
            return new byte[0];
        }
        return signer.encrypt(input, clientPublicKey);
    }

    @Override
    @NonNull
    public byte[] decrypt(byte[] input) throws IncorrectKeyException, DecryptException {
        ASAPSigner signer = getFirstNeedSigner();
        if (signer == null) {
            return new byte[0];
        }
        return signer.decrypt(input);
    }

    @Override
    @NonNull
    public byte[] sign(byte[] input) throws IncorrectKeyException, EncryptException {
        ASAPSigner signer = getFirstNeedSigner();
        if (signer == null) {
            return new byte[0];
        }
        return signer.sign(input);
    }

    @Override
    @NonNull
    public boolean verify(byte[] data, byte[] signature, Certificate clientPublicKey) throws IncorrectKeyException, DecryptException {
        // When a remembered version has a signer, its answer is returned as is, even false, and
        // the other version is not tried.
        ASAPSigner signer = getSigner(lastClientVersionRequest);
        if (signer == null) {
            signer = getSigner(VERSION_RSA_ENCRYPT);
            if (signer != null) {
                // A DecryptException from the "2.0" signer is swallowed so that "2.1" still gets a
                // try; a DecryptException from "2.1" and an IncorrectKeyException from either
                // signer reach the caller.
                try {
                    if (signer.verify(data, signature, clientPublicKey)) {
                        lastClientVersionRequest = VERSION_RSA_ENCRYPT;
                        return true;
                    }
                } catch (DecryptException ignored) {
                }
            }

            signer = getSigner(VERSION_RSA_SHA1_SIGN);
            if (signer != null && signer.verify(data, signature, clientPublicKey)) {
                lastClientVersionRequest = VERSION_RSA_SHA1_SIGN;
                return true;
            }
        } else {
            return signer.verify(data, signature, clientPublicKey);
        }
        // Reached when neither fallback signer accepted the input; lastClientVersionRequest is
        // left unchanged.
        return false;
    }

    @Override
    @NonNull
    public byte[] md5(String salt, String message) {
        ASAPSigner signer = getFirstNeedSigner();
        if (signer == null) {
            return new byte[0];
        }
        return signer.md5(salt, message);
    }

    @Override
    @NonNull
    public boolean verifyMD5(String salt, String message, String md5) {
        // This follows the same selection as verify, except that no exception handling is needed
        // between the two fallback attempts.
        ASAPSigner signer = getSigner(lastClientVersionRequest);
        if (signer == null) {
            signer = getSigner(VERSION_RSA_ENCRYPT);
            if (signer != null && signer.verifyMD5(salt, message, md5)) {
                lastClientVersionRequest = VERSION_RSA_ENCRYPT;
                return true;
            }

            signer = getSigner(VERSION_RSA_SHA1_SIGN);
            if (signer != null && signer.verifyMD5(salt, message, md5)) {
                lastClientVersionRequest = VERSION_RSA_SHA1_SIGN;
                return true;
            }
        } else {
            return signer.verifyMD5(salt, message, md5);
        }
        return false;
    }

    /**
     * Returns null for an empty version as well as for an unregistered one, which is how an empty
     * lastClientVersionRequest triggers the fallbacks.
     */
    private ASAPSigner getSigner(String version) {
        if (!version.isEmpty() && signers.containsKey(version)) {
            return signers.get(version);
        }
        return null;
    }

    /**
     * Lookup order: the remembered version, then "2.0", then "2.1"; null only when none of them is
     * registered.
     */
    private ASAPSigner getFirstNeedSigner() {
        ASAPSigner signer = null;
        signer = getSigner(lastClientVersionRequest);
        if (signer != null)
            return signer;

        signer = getSigner(VERSION_RSA_ENCRYPT);
        if (signer != null)
            return signer;

        signer = getSigner(VERSION_RSA_SHA1_SIGN);
        if (signer != null)
            return signer;

        return null;
    }

    public String getLastClientVersionRequest() {
        return lastClientVersionRequest;
    }

    /**
     * A value with no registered signer does not block verification: verify and verifyMD5 fall
     * back and overwrite it when a fallback signer succeeds.
     */
    public void setLastClientVersionRequest(String lastClientVersionRequest) {
        this.lastClientVersionRequest = lastClientVersionRequest;
    }
}
