/*
 * Replaces DefaultSigner's signing with SHA-1 digest signatures in PKCS#1 v1.5 form and changes
 * how the md5 input is built. encrypt and decrypt behave as in the parent. sign hashes the data
 * first, so inputs of any length are accepted, and verify recomputes the digest and checks it
 * against the signature with the certificate's public key. The two classes produce different
 * signature formats, so both sides of an exchange need the same class.
 */
package com.torrovik.asap;

import androidx.annotation.NonNull;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.DecryptException;
import com.torrovik.asap.exception.EncryptException;
import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.crypto.MD5Utils;
import com.torrovik.asap.utils.crypto.RSAUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

public class DefaultSignerV2 extends DefaultSigner {

    final static String DIGEST_SHA1 = "SHA1withRSA";
    final static String BC_PROVIDER = "BC";

    public DefaultSignerV2(RSAPrivateKey privateKey) {
        super(privateKey);
    }

    @Override
    @NonNull
    public byte[] sign(byte[] data) throws IncorrectKeyException, EncryptException {
        // подписываем данные своим ключем
        if (privateKey == null)
            throw new IncorrectKeyException("Private key is null");

        // RSADigestSigner runs the data through SHA-1 and encodes the digest as a padded
        // DigestInfo under the private key.
        RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
        signer.init(true, new RSAKeyParameters(true, privateKey.getModulus(), privateKey.getPrivateExponent()));

        signer.update(data, 0, data.length);
        byte[] sign = null;
        try {
            sign = signer.generateSignature();
        } catch (Exception ex) {
            throw new EncryptException("Cannot generate RSA signature. " + ex.getMessage());
        }

        return sign;
    }

    @Override
    @NonNull
    public boolean verify(byte[] data, byte[] sign, Certificate serverCertificate) throws IncorrectKeyException, DecryptException {
        // расшифруем подпись полученным открытым ключем клиента
        SubjectPublicKeyInfo publicKeyInfo = serverCertificate.getSubjectPublicKeyInfo();
        boolean isValidSignature = false;
        try {

            RSAPublicKey publicKey = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(publicKeyInfo.getPublicKeyData().getBytes()));
            RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
            // Public modulus and exponent come from the certificate; the false flag marks them as
            // a public key.
            signer.init(false, new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent()));
            signer.update(data, 0, data.length);
            // verifySignature reports a mismatch as false rather than throwing, which the check
            // below turns into an exception.
            isValidSignature = signer.verifySignature(sign);

        } catch (IOException e) {
            throw new DecryptException(e.getMessage());
        }
        // сравниваем закодированный переданный хэш с вновь закешированным и делаем выводы
        if (!isValidSignature)
            throw new DecryptException("Подпись неверна");
        // Never returns false: an invalid signature throws DecryptException.
        return true;
    }


    @Override
    @NonNull
    public byte[] encrypt(byte[] data, Certificate serverCertificate) throws IncorrectKeyException, EncryptException {
        // зашифруем данные открытым ключем из сертификата
        SubjectPublicKeyInfo serverPublicKeyInfo = serverCertificate.getSubjectPublicKeyInfo();
        try {
            RSAPublicKey serverPublicKey = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(serverPublicKeyInfo.getPublicKeyData().getBytes()));
            return RSAUtils.encryptByPublicKey(serverPublicKey, data);
        } catch (ASAPException | IOException e) {
            throw new EncryptException(e.getMessage());
        }
    }

    @Override
    @NonNull
    public byte[] decrypt(byte[] data) throws IncorrectKeyException, DecryptException {
        if (privateKey == null)
            throw new IncorrectKeyException("Private key is null");
        // Same single-block private-key decryption as the parent.
        PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
        CipherParameters keyParam = null;

        keyParam = new RSAKeyParameters(true, privateKey.getModulus(), privateKey.getPrivateExponent());
        rsa.init(false, keyParam);
        byte[] signedData = null;
        try {
            signedData = rsa.processBlock(data, 0, data.length);

        } catch (InvalidCipherTextException ex) {
            throw new DecryptException("Illegal block size/bad padding");
        }

        return signedData;

    }

    @Override
    @NonNull
    public byte[] md5(String salt, String data) {
        // соль в hex-виде склеивается с hex-представлением данных и хешируется как байты
        return MD5Utils.calculateMD5(HexUtils.hexStringToByteArray(salt + HexUtils.bytesToHexString(data.getBytes(StandardCharsets.UTF_8))));
    }

    @Override
    @NonNull
    public boolean verifyMD5(String salt, String data, String MD5) {
        byte[] signData = md5(salt, data);
        // Same exact string match as the parent, applied here to the hex-based digest.
        if (!MD5.equals(HexUtils.bytesToHexString(signData))) {
            return false;
        }
        return true;
    }

}
