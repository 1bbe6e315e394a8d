/*
 * Manages an RSA key pair for remote key loading. Bouncy Castle generates the 2048-bit pair in
 * memory. The public key is stored as PEM through RKLFilesUtils. The private key becomes PKCS#8
 * PEM text, is encrypted by the terminal's crypto device under a symmetric key saved there first,
 * and is written to the private key file as hex. Loading runs the same path backwards, line by
 * line in Tap2Phone mode and in one call otherwise, then extracts the inner RSAPrivateKey. CSR
 * generation, decryption, encryption and signing all use that loaded key, so a pair must be saved
 * before any of them is called.
 */
package com.sdk.common.rkl;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.cardterminal.hal.BaseTap2PhoneCryptoDevice;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.DecryptException;
import com.torrovik.cardterminal.hal.exception.rkl.EncryptException;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPublicKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.torrovik.common.Files;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.common.NativeBridge;
import com.sdk.common.AbstractLogic;
import com.sdk.common.utils.RandomGenerator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcContentSignerBuilder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Implements the RemoteKeyLoading contract and holds no fields; all state lives in the public and
 * private key files and in the symmetric key on the crypto device.
 */
public class BCRemoteKeyLoading implements BaseCryptoDevice.RemoteKeyLoading {

    @Override
    public boolean hasPrivateKey(Context context) {
        // True whenever FilesUtils finds the private key file, even if its contents can no longer
        // be decrypted or parsed.
        return FilesUtils.getFile(context, "", Files.Name.KEY_FILE_PRIVATE) != null;
    }

    @Override
    public void generateKeyPair(Context context) throws GenerateKeyPairException,
            SavePublicKeyException, SavePrivateKeyException {

        // The pair exists only in memory until both saves finish; the public key is written first,
        // so a failed private save can leave a public key file with no matching private key.
        PEMKeyPair pair = generateClearKeyPair();
        PemObject pemObject;
        try {
            // The DER SubjectPublicKeyInfo goes under the PUBLIC KEY label, which PEMParser reads
            // back as a SubjectPublicKeyInfo in getPEMKeyPair.
            pemObject = new PemObject("PUBLIC KEY", pair.getPublicKeyInfo().getEncoded());
        } catch (IOException e) {
            throw new SavePublicKeyException();
        }
        RKLFilesUtils.savePublicKey(context, pemObject);
        saveEncryptedPrivateKeyPem(context, pair.getPrivateKeyInfo());
    }

    @Override
    public PEMKeyPair getSavedKeyPair(Context context) throws LoadPublicKeyException, LoadPrivateKeyException {
        // Rebuilds the pair from storage on each call, so every call decrypts the private key file
        // again.
        return getPEMKeyPair(context);
    }

    @Override
    public PEMKeyPair generateClearKeyPair() throws GenerateKeyPairException {
        try {
            RSAKeyPairGenerator kpg = new RSAKeyPairGenerator();
            // Public exponent 0x10001 is 65537, the modulus is 2048 bits, and 80 is the certainty
            // used by the prime tests.
            kpg.init(new RSAKeyGenerationParameters(
                    new BigInteger("10001", 16),
                    new SecureRandom(),
                    2048, 80
            ));

            AsymmetricCipherKeyPair pair = kpg.generateKeyPair();
            RSAKeyParameters pub = (RSAKeyParameters)pair.getPublic();
            // RSAKeyPairGenerator yields CRT private parameters, so this cast holds and the
            // PrivateKeyInfo keeps all the CRT values.
            RSAPrivateCrtKeyParameters priv = (RSAPrivateCrtKeyParameters)pair.getPrivate();

            SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pub);
            PrivateKeyInfo privateKeyInfo = PrivateKeyInfoFactory.createPrivateKeyInfo(priv);

            return new PEMKeyPair(publicKeyInfo, privateKeyInfo);
        } catch (Exception e) {
            // Every failure, including a failed cast, is reported as this one exception without
            // its cause.
            throw new GenerateKeyPairException();
        }
    }

    @Override
    public String generateCSR(Context context) throws CSRGenerationException, LoadPublicKeyException, LoadPrivateKeyException {
        // Load exceptions from reading either key pass through unchanged; only signing and
        // encoding problems become CSRGenerationException.
        return generateCSR(getPEMKeyPair(context));
    }

    @Override
    public String generateCSR(PEMKeyPair keyPair) throws CSRGenerationException {

        PrivateKeyInfo privateKeyInfo = keyPair.getPrivateKeyInfo();
        SubjectPublicKeyInfo publicKeyInfo = keyPair.getPublicKeyInfo();

        // The subject CN is the terminal serial number, and the remaining name parts are fixed;
        // the request carries the public key from the given pair.
        PKCS10CertificationRequestBuilder p10Builder = new PKCS10CertificationRequestBuilder(
                new X500Name(String.format("CN=%1$s, OU=TERMINALS, O=EXAMPLE, C=RU", AbstractTerminal.getInstance().getSN())),
                publicKeyInfo);
        // SHA1withRSA is looked up first, and the digest identifier is derived from it so the two
        // always match.
        AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1withRSA");
        AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
        BcContentSignerBuilder csBuilder = new BcRSAContentSignerBuilder(sigAlgId, digAlgId);

        ContentSigner signer;
        try {
            ASN1Encodable asn1Key = privateKeyInfo.parsePrivateKey();
            RSAPrivateKey rsaPrivateKey = RSAPrivateKey.getInstance(asn1Key);
            // The signer gets only the modulus and private exponent. The private key info must
            // hold a PKCS#1 RSAPrivateKey structure, or parsing fails and becomes
            // CSRGenerationException.
            signer = csBuilder.build(new RSAKeyParameters(true, rsaPrivateKey.getModulus(), rsaPrivateKey.getPrivateExponent()));
        } catch (Exception e) {
            e.printStackTrace();
            throw new CSRGenerationException();
        }
        // Signs the request with the private key; nothing here checks that the private key belongs
        // to the public key placed in the request.
        PKCS10CertificationRequest p10 = p10Builder.build(signer);
        PemObject pemObject;
        try {
            pemObject = new PemObject("CERTIFICATE REQUEST", p10.getEncoded());
        } catch (IOException e) {
            e.printStackTrace();
            throw new CSRGenerationException();
        }
        // PemWriter buffers its output; closing it in the finally block flushes the text into the
        // StringWriter before toString is read below.
        StringWriter stringWriter = new StringWriter();
        PemWriter pemWriter = new PemWriter(stringWriter);
        try {
            pemWriter.writeObject(pemObject);
        } catch (IOException e) {
            e.printStackTrace();
            throw new CSRGenerationException();
        } finally {
            try {
                pemWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                stringWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Empty PEM output counts as a failure rather than being returned as an empty string.
        if (stringWriter.toString().isEmpty()) {
            throw new CSRGenerationException();
        }
        return stringWriter.toString();
    }

    @Override
    public void deletePrivateKey(Context context) {
        // Removes only the private key file; the public key file and the symmetric key on the
        // device are left as they are.
        FilesUtils.deleteFile(context, "", Files.Name.KEY_FILE_PRIVATE);
    }

    @Override
    public byte[] decrypt(Context context, byte[] data) throws LoadPrivateKeyException, DecryptException {

        // The key is loaded and decrypted from the file on every call; nothing is cached between
        // calls.
        RSAPrivateKey privateKey = getSavedPrivateKey(context);

        // PKCS#1 v1.5 padding in decrypt mode with the private exponent recovers data encrypted
        // with the matching public key. One call handles a single block, at most 256 bytes for a
        // 2048-bit key.
        PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
        CipherParameters iCP = new RSAKeyParameters(true, privateKey.getModulus(), privateKey.getPrivateExponent());
        rsa.init(false, iCP);

        try {
            return rsa.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            // Bad padding or a wrong key surfaces here as InvalidCipherTextException and is
            // reported as DecryptException.
            throw new DecryptException();
        }
    }

    @Override
    public byte[] encrypt(Context context, byte[] data) throws LoadPrivateKeyException, EncryptException {
        // Encrypts with the saved private key, so the result can be opened with the public key.
        return encrypt(context, data, getSavedPrivateKey(context));
    }

    @Override
    public byte[] encrypt(Context context, byte[] data, ASN1Object rsaKey) throws EncryptException {

        PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
        CipherParameters iCP;
        // The key type is chosen by instanceof; any object that is not an RSAPrivateKey is cast to
        // RSAPublicKey, so another type fails with ClassCastException, not EncryptException.
        if (rsaKey instanceof RSAPrivateKey) {
            RSAPrivateKey privateKey = (RSAPrivateKey) rsaKey;
            iCP = new RSAKeyParameters(true, privateKey.getModulus(), privateKey.getPrivateExponent());
        }
        else {
            RSAPublicKey publicKey = (RSAPublicKey) rsaKey;
            iCP = new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent());
        }
        // In encrypt mode, PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit key accepts at most
        // 256 - 11 = 245 bytes of input per call.
        rsa.init(true, iCP);

        try {
            return rsa.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            throw new EncryptException();
        }
    }

    @Override
    public byte[] sign(Context context, byte[] data) throws LoadPrivateKeyException, EncryptException {
        RSAPrivateKey privateKey = getSavedPrivateKey(context);
        // RSADigestSigner hashes the data with SHA-1, wraps the hash in a DigestInfo and signs it
        // with PKCS#1 v1.5, giving 256 bytes for a 2048-bit key.
        RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
        try {
            signer.init(true, new RSAKeyParameters(true, privateKey.getModulus(), privateKey.getPrivateExponent()));
            signer.update(data, 0, data.length);
            return signer.generateSignature();
        } catch (Exception e) {
            // Any signing failure is reported as EncryptException, the same type encrypt uses.
            throw new EncryptException();
        }
    }

    @Override
    public RSAPrivateKey getPrivateKey(Context context) throws LoadPrivateKeyException {
        // Returns the PKCS#1 structure parsed from the file, not a JCA PrivateKey.
        return getSavedPrivateKey(context);
    }

    @Override
    public void saveKeyPair(Context context, PEMKeyPair rsaKeyPair) throws SavePublicKeyException, SavePrivateKeyException {

        PemObject pemObject;

        try {
            pemObject = new PemObject("PUBLIC KEY", rsaKeyPair.getPublicKeyInfo().getEncoded());
        } catch (IOException e) {
            e.printStackTrace();
            throw new SavePublicKeyException();
        }
        RKLFilesUtils.savePublicKey(context, pemObject);
        saveEncryptedPrivateKeyPem(context, rsaKeyPair.getPrivateKeyInfo());
    }

    /**
     * Reads the private key file and decrypts it on the crypto device. The read must run in the
     * same Tap2Phone mode as the save, because the two modes lay out the file differently. The
     * decrypted PEM is then parsed down to the RSAPrivateKey inside the PKCS#8 wrapper.
     */
    private RSAPrivateKey getSavedPrivateKey(Context context) throws LoadPrivateKeyException {

        FileReader fileReader = FilesUtils.getFileReader(context, "", Files.Name.KEY_FILE_PRIVATE);
        if (fileReader == null) {
            throw new LoadPrivateKeyException();
        }
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        // Single-element arrays let the anonymous callback below write results, because captured
        // locals must be effectively final.
        final byte[][] decryptedPrivateKeyBytes = new byte[][] { null };
        try {
            if (AbstractLogic.isTap2Phone()) {
                try {

                    final String[] line = {""};
                    final int[] length = {0};

                    final BaseTap2PhoneCryptoDevice cryptoDevice = (BaseTap2PhoneCryptoDevice) AbstractTerminal.getInstance().getCryptoDevice();

                    // The device pulls encrypted chunks through dataForPrepare and hands back each
                    // decrypted chunk through preparedData; cancelled turns true once readLine has
                    // returned null.
                    cryptoDevice.decryptDataBySymmetricKey(new BaseKeystoreEncrypter.DataCallback() {

                        @Override
                        public byte[] dataForPrepare() throws IOException {
                            // Each file line is one hex-encoded encrypted chunk, as written by the
                            // Tap2Phone branch of saveEncryptedPrivateKeyPem.
                            line[0] = bufferedReader.readLine();
                            if (line[0] != null) {
                                return ByteUtils.hexStringToByteArray(line[0]);
                            }
                            return null;
                        }

                        @Override
                        public boolean cancelled() {
                            return line[0] == null;
                        }

                        @Override
                        public void preparedData(byte[] bytes) {

                            // Each decrypted chunk is appended with one newline byte after it,
                            // putting back the PEM line breaks removed at save time. For example,
                            // chunks of 64 and 10 bytes give lengths 65 and then 76, with newlines
                            // at indexes 64 and 75.
                            length[0] += bytes.length + 1;
                            byte[] tempBytes = new byte[length[0]];

                            if (decryptedPrivateKeyBytes[0] != null) {
                                System.arraycopy(decryptedPrivateKeyBytes[0], 0, tempBytes, 0, decryptedPrivateKeyBytes[0].length);
                            }
                            int startPos = decryptedPrivateKeyBytes[0] == null ? 0 : decryptedPrivateKeyBytes[0].length;
                            System.arraycopy(bytes, 0, tempBytes, startPos, bytes.length);
                            // Переводит строку
                            System.arraycopy("\n".getBytes(), 0, tempBytes, tempBytes.length - 1, 1);

                            // The buffer is replaced by a copy one chunk longer each time, so it
                            // always holds exactly length[0] bytes.
                            decryptedPrivateKeyBytes[0] = new byte[length[0]];
                            System.arraycopy(tempBytes, 0, decryptedPrivateKeyBytes[0], 0, length[0]);
                        }
                    });
                } finally {
                    // Both readers are closed here, whether the device call succeeds or throws.
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    String line = bufferedReader.readLine();

                    while (line != null) {
                        stringBuilder.append(line);
                        line = bufferedReader.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException while reading fails at once; the readers are still closed by
                    // the finally block.
                    throw new LoadPrivateKeyException();
                } finally {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                byte[] encryptedPrivateKeyBytes = ByteUtils.hexStringToByteArray(stringBuilder.toString());
                decryptedPrivateKeyBytes[0] = AbstractTerminal.getInstance().getCryptoDevice().decryptDataBySymmetricKey(encryptedPrivateKeyBytes);
            }
        } catch (CryptoDeviceException e) {
            // A device exception is only printed here; the result stays null, so the check below
            // turns it into LoadPrivateKeyException.
            e.printStackTrace();
        }
        if (decryptedPrivateKeyBytes[0] == null) {
            throw new LoadPrivateKeyException();
        }

        // The decrypted bytes are PEM text decoded with the platform default charset; PEM is
        // ASCII, so the charset does not change it.
        String pemPrivateKeyString = new String(decryptedPrivateKeyBytes[0]);
        StringReader stringReader = new StringReader(pemPrivateKeyString);
        PEMParser pemParser = new PEMParser(stringReader);
        try {
            // readPemObject returns the base64-decoded body, a PKCS#8 sequence of version,
            // algorithm identifier and an octet string holding the PKCS#1 RSAPrivateKey.
            try (ASN1InputStream is = new ASN1InputStream(new ByteArrayInputStream(pemParser.readPemObject().getContent()))) {
                ASN1Sequence sequence = (ASN1Sequence) is.readObject();

                // Ищет вложенную структуру RSAPrivateKey внутри PKCS#8
                for (int i = 0; i < sequence.size(); i++) {
                    ASN1Encodable asn1Encodable = sequence.getObjectAt(i);
                    if (asn1Encodable instanceof DEROctetString) {
                        byte[] bytes = ((DEROctetString)asn1Encodable).getOctets();
                        try (ASN1InputStream innerIo = new ASN1InputStream(bytes)) {
                            ASN1Sequence innerSequence = (ASN1Sequence) innerIo.readObject();
                            // Returns on the first octet string found; if the sequence has none,
                            // the loop ends and the final throw runs.
                            return RSAPrivateKey.getInstance(innerSequence);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse problem, such as no PEM block (a null object) or an unexpected ASN.1 type,
            // becomes LoadPrivateKeyException.
            e.printStackTrace();
            throw new LoadPrivateKeyException();
        }
        throw new LoadPrivateKeyException();
    }

    /**
     * Turns decrypted PEM bytes into a JCA PrivateKey through PKCS8EncodedKeySpec instead of the
     * Bouncy Castle ASN.1 path used above.
     */
    private PrivateKey generatePrivateKey(byte[] decryptedPrivateKeyBytes) throws LoadPrivateKeyException,
            InvalidKeySpecException {
        if (decryptedPrivateKeyBytes == null) {
            throw new LoadPrivateKeyException();
        }

        String pemPrivateKeyString = new String(decryptedPrivateKeyBytes);

        StringReader stringReader = new StringReader(pemPrivateKeyString);
        PemReader pemReader = new PemReader(stringReader);
        PemObject pemObject;
        try {
            pemObject = pemReader.readPemObject();
        } catch (IOException e) {
            e.printStackTrace();
            throw new LoadPrivateKeyException();
        } finally {
            try {
                pemReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // readPemObject returns null when the text holds no PEM block, which is reported as a load
        // failure.
        if (pemObject == null) {
            throw new LoadPrivateKeyException();
        }
        byte[] content = pemObject.getContent();

        PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(content);
        KeyFactory factory;
        try {
            // How the factory is looked up depends on RKLUtils.isEnableBC. Lookup errors become
            // LoadPrivateKeyException, while InvalidKeySpecException from generatePrivate goes to
            // the caller.
            if (RKLUtils.isEnableBC()) {
                factory = KeyFactory.getInstance("RSA", "");
            } else {
                factory = KeyFactory.getInstance("RSA");
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
            throw new LoadPrivateKeyException();
        }
        return factory.generatePrivate(privKeySpec);
    }

    /**
     * Encodes the private key as PKCS#8 PEM in memory, saves a new symmetric key on the crypto
     * device, encrypts the PEM with it and writes the result as hex to the private key file.
     */
    private void saveEncryptedPrivateKeyPem(Context context, PrivateKeyInfo privateKey) throws SavePrivateKeyException {

        PemObject pemObject;
        try {
            pemObject = new PemObject("PRIVATE KEY", privateKey.getEncoded());
        } catch (IOException e) {
            e.printStackTrace();
            throw new SavePrivateKeyException();
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream);
        // The writers wrap an in-memory stream, so the PEM bytes never reach disk before they are
        // encrypted.
        PemWriter pemWriter = new PemWriter(outputStreamWriter);
        try {
            pemWriter.writeObject(pemObject);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SavePrivateKeyException();
        } finally {
            try {
                // Closing PemWriter flushes the writer chain into byteArrayOutputStream; the bytes
                // read by toByteArray below depend on this. Closing a ByteArrayOutputStream has no
                // effect.
                pemWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                byteArrayOutputStream.close();
                outputStreamWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        byte[] encryptedPrivateKeyBytes = null;
        try {
            if (AbstractLogic.isTap2Phone()) {
                // In Tap2Phone mode the key bytes come from NativeBridge. The array must be at
                // least 16 bytes long, since the line that clears it copies exactly 16 zero bytes.
                byte[] symmetricKey = new NativeBridge().getBytes();
                AbstractTerminal.getInstance().getCryptoDevice().saveSymmetricKey(symmetricKey);

                // Зануляет ключ после сохранения
                System.arraycopy(new byte[16], 0, symmetricKey, 0, 16);

                // ByteUtils.split cuts the PEM into pieces; with the newline separator each PEM
                // line becomes one chunk to encrypt.
                ArrayList<byte[]> splitted = null;
                byte[] pem = byteArrayOutputStream.toByteArray();
                if (ByteUtils.contains(pem, "".getBytes())) {
                    splitted = ByteUtils.split(pem, "".getBytes());
                } else if (ByteUtils.contains(pem, '\n')) {
                    splitted = ByteUtils.split(pem, '\n');
                }
                // If no separator is found, splitted stays null, nothing is encrypted or written,
                // and the method returns without an exception.
                if (splitted != null && splitted.size() > 0) {
                    final StringBuffer stringBuffer = new StringBuffer();

                    // The index counter is shared by the callbacks: dataForPrepare hands out
                    // chunks in order, and cancelled turns true after the last one.
                    final int[] i = new int[] {0};

                    final ArrayList<byte[]> finalSplitted = splitted;
                    final BaseTap2PhoneCryptoDevice cryptoDevice = (BaseTap2PhoneCryptoDevice) AbstractTerminal.getInstance().getCryptoDevice();

                    cryptoDevice.encryptDataBySymmetricKey(new BaseKeystoreEncrypter.DataCallback() {
                        @Override
                        public byte[] dataForPrepare() throws IOException {
                            byte[] result = finalSplitted.get(i[0]);
                            i[0]++;
                            return result;
                        }

                        @Override
                        public boolean cancelled() {
                            return i[0] >= finalSplitted.size();
                        }

                        @Override
                        public void preparedData(byte[] bytes) {
                            // Each encrypted chunk is written as hex on its own line;
                            // getSavedPrivateKey reads it back one line per chunk and adds a
                            // newline after each decrypted chunk.
                            stringBuffer.append(ByteUtils.bytesToHexString(bytes));
                            stringBuffer.append('\n');
                        }
                    });
                    // The file is written in one go, only after every chunk has been encrypted.
                    if (!savePrivateKey(context, stringBuffer.toString())) {
                        throw new SavePrivateKeyException();
                    }
                }
            } else {
                // Outside Tap2Phone, a random 16-byte key is saved to the device and the local
                // copy cleared. The whole PEM is then encrypted in one call and stored as a single
                // hex line.
                byte[] symmetricKey = RandomGenerator.generateRandom(16);
                AbstractTerminal.getInstance().getCryptoDevice().saveSymmetricKey(symmetricKey);

                // Зануляет ключ после сохранения
                System.arraycopy(new byte[16], 0, symmetricKey, 0, 16);

                encryptedPrivateKeyBytes = AbstractTerminal.getInstance().getCryptoDevice().encryptDataBySymmetricKey(byteArrayOutputStream.toByteArray());
                // A null result from the device counts as a failed save.
                if (encryptedPrivateKeyBytes == null) {
                    throw new SavePrivateKeyException();
                }
                if (!savePrivateKey(context, ByteUtils.bytesToHexString(encryptedPrivateKeyBytes))) {
                    throw new SavePrivateKeyException();
                }
            }
        } catch (CryptoDeviceException e) {
            // Device errors in either branch become SavePrivateKeyException; the matching load
            // path swallows them and fails later on the null check.
            e.printStackTrace();
            throw new SavePrivateKeyException();
        }
    }

    /**
     * Reads the public key through RKLFilesUtils and decrypts the private key. The PKCS#1 key is
     * wrapped back into a PrivateKeyInfo with the rsaEncryption identifier and NULL parameters.
     */
    private PEMKeyPair getPEMKeyPair(Context context) throws LoadPublicKeyException, LoadPrivateKeyException {

        PEMParser pemReader = RKLFilesUtils.getPublicKeyPEMParser(context);

        SubjectPublicKeyInfo publicKeyInfo = null;
        try {
            // The file is expected to hold a PUBLIC KEY block, which PEMParser returns as a
            // SubjectPublicKeyInfo; any other object fails this cast.
            publicKeyInfo = (SubjectPublicKeyInfo) pemReader.readObject();
        } catch (IOException e) {
            throw new LoadPublicKeyException();
        }
        // The public key is read first, so a missing or unreadable public key fails before any
        // device decryption happens.
        RSAPrivateKey privateKey = getSavedPrivateKey(context);
        PrivateKeyInfo privateKeyInfo = null;
        try {
            privateKeyInfo = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
                    DERNull.INSTANCE), privateKey);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If wrapping fails, the IOException is only printed and null is returned instead of an
        // exception; the callers in this class pass that result on without checking it.
        if (privateKeyInfo != null) {
            return new PEMKeyPair(publicKeyInfo, privateKeyInfo);
        }
        return null;
    }

    /**
     * Overwrites the private key file (append is false). Returns false when no writer is available
     * or the write fails. An error on close is only printed and still returns true.
     */
    private boolean savePrivateKey(Context context, String value) {
        FileWriter fileWriter = FilesUtils.getFileWriter(context, "", Files.Name.KEY_FILE_PRIVATE, false);
        if (fileWriter == null) {
            return false;
        }
        try {
            fileWriter.write(value);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
