/*
 * Encrypts and decrypts application data and files with a triple-DES key that lives on disk
 * wrapped by an AES key held in the Android Keystore, with one cached instance per key alias. The
 * constructor makes sure the Keystore AES key exists. When the key is absent, it generates one and
 * writes a freshly wrapped 16-byte secret to the alias's file under conffiles. getKey later
 * unwraps that file and expands the secret into a 24-byte key for BouncyCastle DESede ciphers.
 * Byte arrays, callback-driven chunks and whole files all go through cipherData or cipher streams
 * built on that key, while the certificate-oriented decrypt routes hex text by file name to either
 * the terminal's crypto device or this class's own key.
 */
package com.sdk.common.rkl;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.RequiresApi;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.cardterminal.hal.BaseTap2PhoneCryptoDevice;
import com.torrovik.common.CipherInputStream3;
import com.torrovik.common.Files;
import com.torrovik.common.NativeBridge;
import com.torrovik.common.utils.ByteUtils;
import com.sdk.common.AbstractLogic;
import com.sdk.common.exception.AndroidKeyStoreException;
import com.sdk.common.exception.KeyStoreErrors;
import com.sdk.common.utils.RandomGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Implements the terminal's keystore-encrypter contract; instances come only from getInstance, and
 * each one is bound to a single alias for its whole life.
 */
public class KeyStoreEncrypter implements BaseKeystoreEncrypter {
    /**
     * The value doubles as the Android Keystore entry name, and through paths each alias also
     * selects the file that holds its wrapped secret.
     */
    public enum KeyStoreKeyAlias {
        ASSETS_KEY("KEYSTORE_ASSETS"),
        TOKEN_KEY("KEYSTORE_TOKEN")
        ;

        private String value;

        KeyStoreKeyAlias(String value) {
            this.value = value;
        }

        public String value() {
            return this.value;
        }
    }

    /**
     * Classifies the file passed to the five-argument decrypt; among these indexes only
     * GENERIC_KEY's is passed on, to the Tap2Phone crypto device.
     */
    enum CertType {
        GENERIC_KEY(1),
        PRIVATE_KEY(0),
        DEVICE_CERTS(2),

        DEFAULT(-1)

        ;

        private int index;
        CertType(int index) {
            this.index = index;
        }

        public int index() {
            return index;
        }

    }

    private enum Mode{
        ENCRYPT,
        DECRYPT
    }

    /**
     * Lazily created cache holding one instance per alias, filled by
     * getInstance(KeyStoreKeyAlias).
     */
    private static HashMap<KeyStoreKeyAlias, KeyStoreEncrypter> ourInstance = null;

    public static KeyStoreKeyAlias getDefaultKeyStoreKeyAlias() {
        return KeyStoreKeyAlias.ASSETS_KEY;
    }

    /**
     * Matches the string against each alias's value(), so "KEYSTORE_TOKEN" gives TOKEN_KEY; any
     * string that matches nothing, null included, falls back to the default ASSETS_KEY instance.
     */
    public static KeyStoreEncrypter getInstance(String alias) throws Exception {
        synchronized (KeyStoreEncrypter.class) {
            KeyStoreKeyAlias keyAlias = null;
            for(KeyStoreKeyAlias oneAlias: KeyStoreKeyAlias.values()) {
                if(oneAlias.value().equals(alias)) {
                    keyAlias = oneAlias;
                    break;
                }
            }

            if(keyAlias == null) {
                return getInstance();
            }

            return getInstance(keyAlias);
        }
    }

    public static KeyStoreEncrypter getInstance() throws Exception {
        return getInstance(getDefaultKeyStoreKeyAlias());
    }

    /**
     * Returns the cached instance or builds one; building runs the constructor, which may generate
     * a Keystore key and write the key file, and an exception from it leaves nothing cached for
     * that alias.
     */
    public static KeyStoreEncrypter getInstance(KeyStoreKeyAlias alias) throws Exception {
        if(ourInstance == null)
            ourInstance = new HashMap<>();

        KeyStoreEncrypter result = ourInstance.get(alias);

        if(result == null) {
            result = new KeyStoreEncrypter(alias);
            ourInstance.put(alias, result);
        }

        return result;
    }

    /**
     * Keyed by alias, but an instance only ever stores entries for its own alias.
     */
    private HashMap<KeyStoreKeyAlias, KeyStore> keyStores = new HashMap<>();
    private HashMap<KeyStoreKeyAlias, SecretKey> masterKeys = new HashMap<>();
    /**
     * Static, so every instance and alias shares the one locker created by getLocker.
     */
    private static DebugTokenLocker debugTokenLocker;
    private Context context;
    private final KeyStoreKeyAlias alias;

    /**
     * File name under the app's conffiles directory where each alias keeps its hex-encoded,
     * AES-wrapped 16-byte secret.
     */
    private final HashMap<KeyStoreKeyAlias, String> paths = new HashMap<KeyStoreKeyAlias, String>() {{
        put(KeyStoreKeyAlias.ASSETS_KEY, "serial_asset_data.txt");
        put(KeyStoreKeyAlias.TOKEN_KEY, "language.txt");
    }};


    /**
     * Keystore AES key generation needs API level 23. The Keystore must be loaded and the context
     * set before generateKeystoreEncrypterKey can write the key file, and the master key is read
     * only after the entry is known to exist.
     */
    private KeyStoreEncrypter(KeyStoreKeyAlias alias) throws Exception {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            throw new AndroidKeyStoreException(KeyStoreErrors.INCORRECT_OS_VERSION);

        keyStores.put(alias, createKeyStore());
        this.alias = alias;

        if (AbstractTerminal.getInstance().getContext() != null)
            this.context = AbstractTerminal.getInstance().getContext();

        // A new Keystore key is generated only when the alias entry is missing; an existing entry
        // is reused along with whatever key file is already on disk.
        if (notContainsKeystoreEncrypterKey(keyStores.get(alias)))
            generateKeystoreEncrypterKey();

        masterKeys.put(alias, getEncrypterKey());
    }

    /**
     * Each call unwraps the key file again through getKey and returns a freshly initialised
     * encrypting cipher.
     */
    @Override
    public BufferedBlockCipher encryptCipher() throws Exception {
        byte[] keyBuffer = getKey();
        return createTempCipher(true, keyBuffer);
    }


    /**
     * Wrapping the bare DESede engine in PaddedBufferedBlockCipher gives ECB with PKCS7 padding;
     * getKey supplies the 24-byte K1 K2 K1 key.
     */
    private PaddedBufferedBlockCipher createTempCipher(boolean encryption, byte[] keyBuffer) {
        PaddedBufferedBlockCipher bcipher =
                new PaddedBufferedBlockCipher(new DESedeEngine());
        CipherParameters ckp = new KeyParameter(keyBuffer);
        bcipher.init(encryption, ckp);
        return bcipher;
    }

    @Override
    public BufferedBlockCipher decryptCipher() throws Exception {
        byte[] keyBuffer = getKey();
        return createTempCipher(false, keyBuffer);
    }

    /**
     * inFile carries a path as bytes, and its last segment picks the CertType; encryptedData is
     * hex text that may contain newlines. The result is a 256-byte buffer ending in a zero byte,
     * or an empty array on failure.
     */
    @Override
    public byte[] decrypt(byte[] encryptedData, byte[] entropy, byte[] outBuf, byte[] inFile, Context context) {
        String fileData = new String(inFile);
        CertType type = fileToType(fileData);
        byte[] result;

        // Non-key, non-certificate files are returned as given, copied into a 256-byte buffer with
        // a zero after them, so the input must be shorter than 256 bytes; for example, 10 input
        // bytes fill positions 0-9 and position 10 is 0.
        if (type == CertType.DEFAULT) {
            result = new byte[256];
            result[encryptedData.length] = 0x00;
            System.arraycopy(encryptedData, 0, result, 0, encryptedData.length);
            return result;
        }

        try {
            BaseCryptoDevice cryptoDevice = AbstractTerminal.getInstance().getCryptoDevice();
            byte[] decryptedData = new byte[0];
            String stringEncryptedData;

            // Private keys are decrypted by the terminal's crypto device; a Tap2Phone device gets
            // an extra true flag, and other devices get the one-argument call.
            if (type == CertType.PRIVATE_KEY) {
                stringEncryptedData = new String(encryptedData);
                stringEncryptedData = stringEncryptedData.replace("\n", "");

                if (cryptoDevice instanceof BaseTap2PhoneCryptoDevice) {
                    decryptedData = ((BaseTap2PhoneCryptoDevice) cryptoDevice).decryptDataBySymmetricKey(ByteUtils.hexStringToByteArray(stringEncryptedData), true);
                } else {
                    decryptedData = cryptoDevice.decryptDataBySymmetricKey(ByteUtils.hexStringToByteArray(stringEncryptedData));
                }
            } else if (type == CertType.GENERIC_KEY) {
                stringEncryptedData = new String(encryptedData);
                stringEncryptedData = stringEncryptedData.replace("\n", "");

                if (cryptoDevice instanceof BaseTap2PhoneCryptoDevice) {
                    decryptedData = ((BaseTap2PhoneCryptoDevice) cryptoDevice).decryptDataBySymmetricKey(ByteUtils.hexStringToByteArray(stringEncryptedData), type.index(), true);
                } else {
                    decryptedData = cryptoDevice.decryptDataBySymmetricKey(ByteUtils.hexStringToByteArray(stringEncryptedData));
                }
            } else if (type == CertType.DEVICE_CERTS) {
                stringEncryptedData = new String(encryptedData);
                stringEncryptedData = stringEncryptedData.replace("\n", "");
                decryptedData = decrypt(ByteUtils.hexStringToByteArray(stringEncryptedData));

            }
            // Each decrypted char is narrowed to its low byte, and the text plus two terminator
            // bytes must fit in 256, which limits the output to 254 characters.
            String stringDecryptedData = new String(decryptedData);

            byte[] data = new byte[256];
            for (int i = 0; i < stringDecryptedData.length(); i++) {
                data[i] = (byte) stringDecryptedData.toCharArray()[i];
            }

            // A result starting with three zero bytes, such as an empty decryption, is returned as
            // is without the added newline.
            if (data[0] == 0 && data[1] == 0 && data[2] == 0) {
                return data;
            }

            // Otherwise a newline and a zero byte follow the text; for example, "ABC" becomes 41
            // 42 43 0A 00 followed by zeros.
            data[stringDecryptedData.length()] = 0x0A;
            data[stringDecryptedData.length() + 1] = 0x00;
            return data;

        } catch (Exception e) {
            // A failure writes a status byte through NativeBridge, with one value for generic keys
            // and another for every other type; the caller then gets an empty array instead of an
            // exception.
            if (type == CertType.GENERIC_KEY) {
                new NativeBridge().writeByte(8, (byte) 0x20);
            } else if (type == CertType.PRIVATE_KEY) {
                new NativeBridge().writeByte(8, (byte) 0x08);
            } else {
                new NativeBridge().writeByte(8, (byte) 0x08);
            }
            e.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * Whole-array decryption goes through doCrypt, which reuses a briefly cached key.
     */
    @Override
    public byte[] decrypt(byte [] data) throws Exception {
        return doCrypt(Mode.DECRYPT, data);
    }

    @Override
    public byte[] encrypt(byte [] data) throws Exception {
        return doCrypt(Mode.ENCRYPT, data);
    }

    /**
     * Pulls chunks until the callback is cancelled or returns null. Because BouncyCastle's doFinal
     * resets the cipher, each chunk is decrypted as a separate padded message, so chunks must
     * match those produced by encrypt(DataCallback).
     */
    @Override
    public void decrypt(DataCallback dataCallback) throws Exception {
        byte[] keyBuffer = getKey();
        PaddedBufferedBlockCipher cipher = createTempCipher(false, keyBuffer);
        try {
            while (!dataCallback.cancelled()) {
                byte[] encryptedData = dataCallback.dataForPrepare();
                if (encryptedData == null)
                    break;
                dataCallback.preparedData(cipherData(cipher, encryptedData));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_DECRYPT, e.getMessage());
        }

        // Zeroes the unwrapped key once the loop has finished normally.
        System.arraycopy(new byte[keyBuffer.length], 0, keyBuffer, 0, keyBuffer.length);
        keyBuffer = null;
    }

    /**
     * Every chunk is encrypted and padded on its own; for example, a 20-byte chunk yields 24 bytes
     * of ciphertext.
     */
    @Override
    public void encrypt(DataCallback dataCallback) throws Exception {
        byte[] keyBuffer = getKey();
        PaddedBufferedBlockCipher cipher = createTempCipher(true, keyBuffer);
        try {
            while (!dataCallback.cancelled()) {
                byte[] cleanData = dataCallback.dataForPrepare();
                if (cleanData == null)
                    break;
                dataCallback.preparedData(cipherData(cipher, cleanData));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_DECRYPT, e.getMessage());
        }
    }

    /**
     * State for the open, write, close sequence; with a single pair of fields, an instance has at
     * most one output file open, and open overwrites both fields.
     */
    private CipherOutputStream outputStream = null;
    private FileOutputStream outputFile = null;

    /**
     * Files whose names appear in notEncryptFiles are written raw; any other name gets a
     * CipherOutputStream, so write produces triple-DES ciphertext. On failure, close() releases
     * whatever was opened.
     */
    public void open(String path) {
        try {
            File outTempFile = new File(path);

            if (!notEncryptFiles.contains(outTempFile.getName()))
            {
                outputFile = new FileOutputStream(outTempFile);
                outputStream = new CipherOutputStream(outputFile, encryptCipher());
            }
            else
            {
                outputFile = new FileOutputStream(outTempFile);
            }
        }
        catch (Exception e) {
             e.printStackTrace();
             close();
        }
    }

    /**
     * Closing the cipher stream first lets it emit the final padded block before the file stream
     * is flushed and closed; the fields are reset to null, so write then returns 0.
     */
    public void close() {
        try
        {
            if(outputStream != null)
            {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }

            if(outputFile != null)
            {
                outputFile.flush();
                outputFile.close();
                outputFile = null;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns data.length when the bytes were handed to the open stream, and 0 when nothing is
     * open or the write throws.
     */
    public long write(byte[] data) {
        try
        {
            if(outputStream != null)
            {
                outputStream.write(data, 0,  data.length);
            }
            else if(outputFile != null)
            {
                outputFile.write(data, 0,  data.length);
            }
            else
            {
                return 0;
            }
            return data.length;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Always decrypts, regardless of notEncryptFiles, reading 64 KiB at a time into memory; any
     * error leaves data as an empty array.
     */
    public byte[] read(String path) {
        CipherInputStream3 inputStream = null;
        byte[] data = new byte[0];
        try
        {
            File inputFile = new File(path);
            inputStream = new CipherInputStream3(new FileInputStream(inputFile), decryptCipher());

            byte[] buffer = new byte[64 * 1024];
            ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream(buffer.length);

            int readSize;
            while ((readSize = inputStream.read(buffer)) != -1)
            {
                if(buffer.length == readSize)
                    contentBuffer.write(buffer);
                else
                    contentBuffer.write(buffer, 0, readSize);
            }
            data = contentBuffer.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Unwrapped key shared by doCrypt calls; the timer task zeroes and clears it 500 ms after it
     * was loaded, counted from loading and not from last use.
     */
    private byte[] tempKey = null;
    private Timer timer;

    /**
     * Empty input is returned as is without loading a key. The cipher is created under the
     * instance lock so that the timer task cannot wipe tempKey in between; the data itself is
     * processed outside the lock.
     */
    private byte[] doCrypt(Mode mode, byte [] data) throws Exception {
        if(data.length == 0) return data;
        PaddedBufferedBlockCipher cipher;
        synchronized (this) {
            if (tempKey == null) {
                tempKey = getKey();

                // Each key load starts a new Timer, and cancelling the previous one keeps a single
                // wipe task pending.
                if (timer != null) {
                    timer.cancel();
                }

                // Wipe the cached key shortly after use
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (KeyStoreEncrypter.this) {
                            if(tempKey != null )
                                System.arraycopy(new byte[24], 0, tempKey, 0, 24);
                            tempKey = null;
                            // Cancelling from inside the task ends this Timer's thread after its
                            // single run.
                            timer.cancel();
                        }
                    }
                }, 500);
            }

            cipher = createTempCipher(mode == Mode.ENCRYPT, tempKey);
        }
        try {
            return cipherData(cipher, data);
        } catch (Exception e) {
            // Failures are rethrown with the error code that matches the direction of the
            // operation.
            throw new AndroidKeyStoreException((mode == Mode.DECRYPT) ? KeyStoreErrors.CANNOT_DECRYPT: KeyStoreErrors.CANNOT_ENCRYPT, e.getMessage());
        }
    }

    /**
     * An AndroidKeyStore must be loaded, here with a null parameter, before its entries can be
     * queried.
     */
    private KeyStore createKeyStore() throws AndroidKeyStoreException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore;
        } catch (CertificateException | IOException | NoSuchAlgorithmException | KeyStoreException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_INIT_KEYSTORE, e.getMessage());
        }
    }

    /**
     * A null keystore yields false, so in that case no key is generated.
     */
    private boolean notContainsKeystoreEncrypterKey(KeyStore keyStore) throws AndroidKeyStoreException {
        try {
            if (keyStore == null)
                return false;
            return !keyStore.containsAlias(alias.value());
        } catch (KeyStoreException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_INIT_KEYSTORE, e.getMessage());
        }
    }

    /**
     * Creates a 128-bit AES key inside the Keystore under the alias for ECB with PKCS7 padding;
     * randomized encryption is switched off because ECB takes no IV. It then wraps a secret with
     * that key and overwrites the alias file with the hex ciphertext.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void generateKeystoreEncrypterKey() throws AndroidKeyStoreException {
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
              throw new AndroidKeyStoreException(KeyStoreErrors.INCORRECT_OS_VERSION);
        }
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias.value(),
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setRandomizedEncryptionRequired(false)
                .setKeySize(128);
        KeyGenParameterSpec keyGenParameterSpec = builder.build();
        try {
            keyGenerator.init(keyGenParameterSpec);
        } catch (InvalidAlgorithmParameterException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_GET_KEYSTORE_ENCRYPTER_KEY, e.getMessage());
        }
        keyGenerator.generateKey();

        try (FileWriter fileWriter = getFileWriter()) {
            byte[] bytes;
            // The secret comes from NativeBridge in Tap2Phone mode and from 16 random bytes
            // otherwise; the zeroing below requires it to be at least 16 bytes long.
            if(AbstractLogic.isTap2Phone())
                bytes = new NativeBridge().getBytes();
            else
                bytes = RandomGenerator.generateRandom(16);

            SecretKey secretKey = getEncrypterKey();

            Cipher cipher = createCipher(secretKey, Mode.ENCRYPT);
            try {
                // 16 bytes plus a full PKCS7 padding block give 32 bytes of ciphertext, stored as
                // 64 hex characters, which is exactly what getKey reads back.
                byte[] resultKey = cipher.doFinal(bytes);
                fileWriter.write(ByteUtils.bytesToHexString(resultKey));

                System.arraycopy(new byte[16], 0, bytes, 0, 16);
                bytes = null;
            } catch (Exception e) {
                throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_ENCRYPT, e.getMessage());
            }
        } catch (IOException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_WRITE_ENCRYPTION_KEY, e.getMessage());
        }

    }

    /**
     * When the entry is missing, getEntry returns null and the resulting NullPointerException is
     * mapped to CANNOT_GET_KEYSTORE_ENCRYPTER_KEY like the other failures.
     */
    private SecretKey getEncrypterKey() throws AndroidKeyStoreException {
        try {
            if (!keyStores.containsKey(alias) || keyStores.get(alias) == null) {
                throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_GET_KEYSTORE_ENCRYPTER_KEY);
            }
            KeyStore keyStore = Objects.requireNonNull(keyStores.get(alias));
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias.value(), null);
            return secretKeyEntry.getSecretKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | NullPointerException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_GET_KEYSTORE_ENCRYPTER_KEY, e.getMessage());
        }
    }

    /**
     * The transformation must match the one the Keystore key was generated for, AES/ECB/PKCS7, or
     * init fails with InvalidKeyException.
     */
    private Cipher createCipher(SecretKey keystoreEncrypterKey, Mode mode) throws AndroidKeyStoreException {
        try {
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_ECB + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            int cipherMode = (mode == Mode.DECRYPT) ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
            cipher.init(cipherMode, keystoreEncrypterKey);
            return cipher;
        } catch (InvalidKeyException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_INIT_CIPHER_FOR_KEYSTORE_ENCRYPTER_KEY, e.getMessage());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_CREATE_CIPHER_FOR_KEYSTORE_ENCRYPTER_KEY, e.getMessage());
        }

    }

    /**
     * Only the last path segment is looked up. The generic-key and private-key names map directly,
     * any generic or device root, CAD or terminal certificate becomes DEVICE_CERTS, and everything
     * else becomes DEFAULT.
     */
    private CertType fileToType(String nameData) {
        CertType type = CertType.DEFAULT;

        Files.Name input = Files.Name.lookupByFileName(findFileName(nameData));

        if (input == Files.Name.GENERIC_KEY) {
            type = CertType.GENERIC_KEY;
        } else if (input == Files.Name.KEY_FILE_PRIVATE) {
            type = CertType.PRIVATE_KEY;
        } else if (isGenericCert(input) || isDeviceCert(input)) {
            type = CertType.DEVICE_CERTS;
        }
        return type;
    }

    /**
     * "dir/name.bin" gives "name.bin", a string without slashes is returned whole, and a string
     * made only of slashes splits into an empty array and gives null.
     */
    private String findFileName(String nameData) {
        String[] parts = nameData.split("/");
        if (parts.length == 0)
            return null;
        return parts[parts.length - 1];
    }

    private boolean isGenericCert(Files.Name input) {
        return input == Files.Name.GENERIC_CERT_FILE_ROOT ||
                input == Files.Name.GENERIC_CERT_FILE_CAD ||
                input == Files.Name.GENERIC_CERT_FILE_TERM;
    }

    private boolean isDeviceCert(Files.Name input) {
        return input == Files.Name.CERT_FILE_ROOT ||
                input == Files.Name.CERT_FILE_CAD ||
                input == Files.Name.CERT_FILE_TERM;
    }

    /**
     * File names that open writes without encryption, loaded once when the class initialises.
     */
    private static final ArrayList<String> notEncryptFiles = AbstractTerminal.getNotEncryptFiles(AbstractTerminal.getNoEncFle_t2p());

    /**
     * Reads 64 hex characters from the alias file and unwraps them with the Keystore key into 16
     * bytes, then returns a new 24-byte array that the caller owns and may zero. A missing file
     * gives CANNOT_READ_ENCRYPTION_KEY.
     */
    private byte[] getKey() throws AndroidKeyStoreException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Cipher cipherMasterKey = createCipher(masterKeys.get(alias), Mode.DECRYPT);
            byte[] keyBuffer = new byte[24];
            byte[] bytes;
            char[] encryptedKey = new char[64];
            try (FileReader fileReader = getFileReader()) {

                if (fileReader == null)
                    throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_READ_ENCRYPTION_KEY);

                // A single read is relied on to fill all 64 characters, the length that
                // generateKeystoreEncrypterKey writes.
                fileReader.read(encryptedKey);
                String encryptedKey_ = new String(encryptedKey);

                bytes = ByteUtils.hexStringToByteArray(encryptedKey_);

                byte[] first;
                try {
                    first = cipherMasterKey.doFinal(bytes);
                } catch (Exception e) {
                    throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_DECRYPT, e.getMessage());
                }

                // Expand the 16-byte key to a 24-byte 3DES key (K1 K2 K1)
                System.arraycopy(first, 0, keyBuffer, 0, 16);
                System.arraycopy(first, 0, keyBuffer, 16, 8);
            } catch (IOException e) {
                throw new AndroidKeyStoreException(KeyStoreErrors.CANNOT_READ_ENCRYPTION_KEY, e.getMessage());
            }

            return keyBuffer;
        } else {
            throw new AndroidKeyStoreException(KeyStoreErrors.INCORRECT_OS_VERSION);
        }
    }

    /**
     * getOutputSize gives only an upper bound, so the buffer is trimmed to what processBytes and
     * doFinal actually wrote; decrypting 16 bytes that hold 10 bytes of data allocates 16 and
     * returns 10. doFinal also resets the cipher so it can be reused.
     */
    private byte[] cipherData(BufferedBlockCipher cipher, byte[] data)
            throws Exception
    {
        int minSize = cipher.getOutputSize(data.length);
        byte[] outBuf = new byte[minSize];

        int length1 = cipher.processBytes(data, 0, data.length, outBuf, 0);
        int length2 = cipher.doFinal(outBuf, length1);
        int actualLength = length1 + length2;

        byte[] result = new byte[actualLength];
        System.arraycopy(outBuf, 0, result, 0, result.length);

        return result;
    }

    /**
     * Returns null when the alias file is missing or cannot be opened; getKey turns that into
     * CANNOT_READ_ENCRYPTION_KEY.
     */
    private FileReader getFileReader() {
        File dir = new File(context.getFilesDir(), "conffiles");
        File file = new File(dir, paths.get(alias));
        if (!file.exists()) {
            return null;
        }

        try {
            return new FileReader(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates the conffiles directory and the alias file when they are missing and opens the file
     * for overwriting; returns null if the file cannot be created or opened.
     */
    public FileWriter getFileWriter() {
        File dir = new File(context.getFilesDir(), "conffiles");
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, paths.get(alias));
        if (!file.exists()) {
            try {
                if (!file.createNewFile())
                    return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        try {
            return new FileWriter(file, false);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Lazily creates a single DebugTokenLocker backed by a ReentrantLock and shares it through the
     * static field.
     */
    public DebugTokenLocker getLocker() {
        if (debugTokenLocker == null)
            debugTokenLocker = new DebugTokenLocker(new ReentrantLock());
        return debugTokenLocker;
    }

    /**
     * Stores HashSum.calculate of resp in preferences under the TOKEN key, using the context taken
     * from the terminal in the constructor.
     */
    public void saveTokenHash(byte[] resp) {
        HashSum.Preferences.save(context, HashSum.Key.TOKEN, HashSum.calculate(resp));
    }
}
