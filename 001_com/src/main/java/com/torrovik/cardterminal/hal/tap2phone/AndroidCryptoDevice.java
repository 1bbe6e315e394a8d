/*
 * Provides a card-terminal crypto device backed by the Android Keystore. Each stored key is
 * encrypted with an AES master key held in the keystore and kept as hex in shared preferences,
 * with its CBC IV saved under the ciphertext's own hex. Some keys are saved directly (temp, KLK,
 * symmetric slots); others arrive wrapped under a parent key that must already be stored, so KLK
 * comes before MMAC and MPIN, MMAC before SMAC and DK, and MPIN before SPIN. Subclasses supply the
 * block cipher, key decoding, MAC, KLK and PIN-block algorithms, while this class adds KCVs, MACs,
 * data encryption, a short-lived decryption cache and an on-screen PIN pad driven by click
 * listeners. Every preference write re-saves a hash of the preferences file, and the key reads
 * re-check that hash, flagging a mismatch through a native byte write.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.view.View;

import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.cardterminal.hal.BaseTap2PhoneCryptoDevice;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.util.HidingArray;
import com.torrovik.cardterminal.hal.util.Preferences;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.NativeBridge;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.exception.AndroidKeyStoreException;
import com.sdk.common.rkl.HashSum;
import com.sdk.common.services.aria.SecurityTokenWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import static com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors.CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA;
import static com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors.NOT_CALC_MAC;
import static com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors.NOT_LOADED_MMAC;
import static com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors.NOT_LOADED_MPIN;
import static com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY;
import static com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors.NOT_LOADED_TEMP_KEY;
import static com.torrovik.common.utils.ByteUtils.bytesToHexString;
import static com.torrovik.common.utils.ByteUtils.hexStringToByteArray;
import static com.sdk.common.exception.KeyStoreErrors.CANNOT_CREATE_CIPHER_FOR_MASTER_KEY;
import static com.sdk.common.exception.KeyStoreErrors.CANNOT_DECRYPT;
import static com.sdk.common.exception.KeyStoreErrors.CANNOT_ENCRYPT;
import static com.sdk.common.exception.KeyStoreErrors.CANNOT_GENERATE_MASTER_KEY;
import static com.sdk.common.exception.KeyStoreErrors.CANNOT_GET_MASTER_KEY;
import static com.sdk.common.exception.KeyStoreErrors.CANNOT_INIT_CIPHER_FOR_MASTER_KEY;
import static com.sdk.common.exception.KeyStoreErrors.CANNOT_INIT_KEYSTORE;
import static com.sdk.common.exception.KeyStoreErrors.INCORRECT_OS_VERSION;

/**
 * This class is using Android KS for calculating a MAC and encrypt/decrypt symmetrical key data
 */
@SuppressWarnings("WeakerAccess")
public abstract class AndroidCryptoDevice implements BaseTap2PhoneCryptoDevice {

    /**
     * Alias of the AES master key inside the Android Keystore; the other names below are
     * shared-preference entries that hold keystore-encrypted key hex.
     */
    private static final String MASTER_KEY = "M";
    private static final String TEMP_KEY = "T";
    private static final String KLK_KEY = "K";
    private static final String MMAC_KEY = "MM";
    private static final String MPIN_KEY = "MP";
    private static final String SMAC_KEY = "SM";
    private static final String SPIN_KEY = "SP";
    /* Deposit Key */
    private static final String DK_KEY = "D";
    /**
     * Used alone for the default symmetric key, and with the slot number appended for slotted
     * keys, so slot 2 is stored under this name followed by 2.
     */
    private static final String SIMMETRIC_KEY = "SY";

    /**
     * Token index and the two values written through SecurityTokenWriter: the critical value when
     * keystore work fails, and INSECURE_KEYS when the master key is reported outside secure
     * hardware.
     */
    static final int KEYSTORE_ERROR_NUM = 13;
    static final byte INSECURE_KEYS = 0x40;
    static final byte KEYSTORE_CRITICAL_ERROR = -128;

    /**
     * A KCV is the first 3 bytes of the key's encryption of emptyBytes(). Enter only accepts PINs
     * of 4 to 12 digits.
     */
    private final int KCV_LENGTH = 3;
    private final int MIN_PIN_LENGTH = 4;
    private final int MAX_PIN_LENGTH = 12;

    private final Context context;
    private BaseCryptoDevice.RemoteKeyLoading remoteKeyLoading;
    /**
     * Both are filled lazily by transformKey on first use and then reused for the life of the
     * object.
     */
    private KeyStore keyStore;
    private SecretKey masterKey;

    /**
     * Weak references, so the device does not keep the pad's views alive; startOnlinePinEntry
     * waits until every one except button_cancel resolves to a live view.
     */
    private WeakReference<View> button_1;
    private WeakReference<View> button_2;
    private WeakReference<View> button_3;
    private WeakReference<View> button_4;
    private WeakReference<View> button_5;
    private WeakReference<View> button_6;
    private WeakReference<View> button_7;
    private WeakReference<View> button_8;
    private WeakReference<View> button_9;
    private WeakReference<View> button_0;
    private WeakReference<View> button_cancel;
    private WeakReference<View> button_success;
    private WeakReference<View> button_backspace;

    /**
     * Static, so all instances share one monitor when replacing or checking the button references.
     */
    private static final Object buttonsLock = new Object();
    /**
     * Shared SecureRandom that feeds the digit store and overwrites raw key bytes once they are no
     * longer needed.
     */
    static final Random rnd = new SecureRandom();

    /**
     * Built by successClicked and copied out by onlinePinEntered, both under pinResultLock.
     */
    private byte[] pinblock;
    private BaseCryptoDevice.PinPadCallback pinPadCallback;
    /**
     * Number of digits entered so far. numPressed stores each digit at this index, and back resets
     * it to 0.
     */
    int pinLength = 0;
    /**
     * Holds up to MAX_PIN_LENGTH digits; its generator yields a random byte over the full
     * -128..127 range because nextInt(256) is cast to byte.
     */
    final HidingArray<Byte> pinDigits = HidingArray
        .instance(random -> (byte) random.nextInt(Byte.MAX_VALUE - Byte.MIN_VALUE + 1), MAX_PIN_LENGTH)
        .random(rnd).build();
    /**
     * Outcome of the current entry. startOnlinePinEntry clears these, the click handlers set them,
     * and onlinePinEntered turns them into a status code.
     */
    private boolean onlinePinEntered = false;
    private boolean onlinePinCancelled = false;
    private boolean onlinePinError = false;
    /**
     * Guards pinblock and the outcome flags between the UI click handlers and the thread that
     * polls onlinePinEntered.
     */
    private final ReentrantLock pinResultLock = new ReentrantLock();

    public AndroidCryptoDevice(Context context) {
        this.context = context;
    }

    /**
     * Turns a key string stored in preferences into raw key bytes; every caller here overwrites
     * the returned array with random bytes when done.
     */
    abstract byte[] symmetricKey(String symmetricKey) throws GeneralSecurityException;
    /**
     * The engine and the two buffered wrappers: the padded one serves data encryption, the
     * unpadded one serves KCVs and unwrapping keys that arrive under a parent key.
     */
    abstract BlockCipher cryptEngine();
    abstract BufferedBlockCipher cipherBlockBuffered();
    abstract BufferedBlockCipher cipherBlockBufferedPadded();
    /**
     * Builds the PIN block from pinDigits and the PAN; successClicked calls it while holding
     * pinResultLock.
     */
    abstract byte[] createPinblock(String pan) throws GeneralSecurityException;
    abstract byte[] calculateMAC(byte[] key, byte[] messageBytes) throws CryptoDeviceException;
    abstract byte[] calculateKLK(byte[] tempKey);
    /**
     * Input block whose encryption under a key gives that key's KCV.
     */
    abstract byte[] emptyBytes();
    abstract String algorithmName();

    /**
     * Passes straight to the subclass; nothing is stored.
     */
    @Override
    public byte[] calcKLK(byte[] tempKey) {
        return calculateKLK(tempKey);
    }

    /**
     * Also compared against "AES_256" in onlinePinEntered to pick the PIN block length.
     */
    @Override
    public String getAlgType() {
        return algorithmName();
    }

    /**
     * Stored directly under the master key rather than unwrapped under a parent; a keystore
     * failure becomes NOT_LOADED_TEMP_KEY without a security token write.
     */
    @Override
    public void saveTempKey(byte[] tempKey) throws CryptoDeviceException {
        try {
            saveKeyDirectly(tempKey, TEMP_KEY);
        } catch (AndroidKeyStoreException e) {
            throw new CryptoDeviceException(NOT_LOADED_TEMP_KEY);
        }
    }

    @Override
    public byte[] getKCVForTempKey() {
        return calcKCV(TEMP_KEY);
    }

    @Override
    public String getHexKCVForTempKey() {
        byte[] kcv = getKCVForTempKey();
        // A KCV shorter than 3 bytes, including the null that calcKCV returns when no temp key is
        // stored, gives an empty string instead of hex.
        return (kcv != null && kcv.length >= KCV_LENGTH) ?
                bytesToHexString(kcv) : "";
    }

    /**
     * Root of the wrapped-key chain, saved directly; a keystore failure writes the critical token
     * before SaveKLKException is thrown.
     */
    @Override
    public void saveKLK(byte[] klk) throws SaveKLKException {
        try {
            saveKeyDirectly(klk, KLK_KEY);
        } catch (AndroidKeyStoreException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveKLK");
            throw new SaveKLKException();
        }
    }
    @Override
    public void saveMMAC(byte[] mmac) throws CryptoDeviceException {
        try {
            saveEncryptedKey(mmac, MMAC_KEY);
        } catch (AndroidKeyStoreException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveMMAC");
            throw new CryptoDeviceException(NOT_LOADED_MMAC);
        }
    }

    @Override
    public void saveMPIN(byte[] mpin) throws CryptoDeviceException {
        try {
            saveEncryptedKey(mpin, MPIN_KEY);
        } catch (AndroidKeyStoreException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveMPIN");
            throw new CryptoDeviceException(NOT_LOADED_MPIN);
        }
    }

    /**
     * The incoming bytes must be encrypted under the stored MMAC.
     */
    @Override
    public void saveSMAC(byte[] smac) throws CryptoDeviceException {
        try {
            saveEncryptedKey(smac, SMAC_KEY);
        } catch (AndroidKeyStoreException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveSMAC");
            throw new CryptoDeviceException(NOT_LOADED_MPIN);
        }
    }

    /**
     * Unwrapped under the stored MMAC; encryptData and decryptData later use this key.
     */
    @Override
    public void saveDK(byte[] dk) throws CryptoDeviceException {
        try {
            saveEncryptedKey(dk, DK_KEY);
        } catch (AndroidKeyStoreException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveDK");
            throw new CryptoDeviceException(NOT_LOADED_MPIN);
        }
    }

    /**
     * Unwrapped under the stored MPIN; startOnlinePinEntry calls this with the key it is given for
     * each entry.
     */
    @Override
    public void saveSPIN(byte[] spin) throws CryptoDeviceException {
        try {
            saveEncryptedKey(spin, SPIN_KEY);
        } catch (AndroidKeyStoreException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveSPIN");
            throw new CryptoDeviceException(NOT_LOADED_MPIN);
        }
    }

    @Override
    public byte[] getKCVForKLK() {
        return calcKCV(KLK_KEY);
    }

    @Override
    public String getHexKCVForKLK() {
        byte[] kcv = getKCVForKLK();
        return (kcv != null && kcv.length >= KCV_LENGTH) ?
                bytesToHexString(kcv) : "";
    }

    @Override
    public byte[] getKCVForMMAC() {
        return calcKCV(MMAC_KEY);
    }

    @Override
    public String getHexKCVForMMAC() {
        byte[] kcv = getKCVForMMAC();
        return (kcv != null && kcv.length >= KCV_LENGTH) ?
                bytesToHexString(kcv) : "";
    }

    @Override
    public byte[] getKCVForMPIN() {
        return calcKCV(MPIN_KEY);
    }

    @Override
    public String getHexKCVForMPIN() {
        byte[] kcv = getKCVForMPIN();
        return (kcv != null && kcv.length >= KCV_LENGTH) ?
                bytesToHexString(kcv) : "";
    }

    @Override
    public byte[] getKCVForSMAC() {
        return calcKCV(SMAC_KEY);
    }

    @Override
    public String getHexKCVForSMAC() {
        byte[] kcv = getKCVForSMAC();
        return (kcv != null && kcv.length >= KCV_LENGTH) ?
                bytesToHexString(kcv) : "";
    }

    @Override
    public byte[] calculateMAC(byte[] messageBytes) throws CryptoDeviceException {

        // decrKey will hold the plain SMAC key, recovered from its keystore ciphertext, and is
        // overwritten with random bytes once the subclass MAC is computed.
        byte[] decrKey = null;
        byte[] encryptedSmacKey = getSMacKey();

        /* If no SMAC Key loaded
         * and hash sum check is true
         * and preferences file is empty
         * then return dummy mac
         * */
        if (encryptedSmacKey.length == 0 && HashSumPreferences.check(context)
                && HashSumPreferences.isEmpty(context)) {
            // Eight zero bytes, and no keystore access happens on this path.
            return new byte[8];
        }

        try {
            // The stored SMAC hex is master-key ciphertext, so decrypting it also reads the IV
            // saved under that same hex.
            decrKey = transformKey(encryptedSmacKey, Mode.DECRYPT);
        } catch (AndroidKeyStoreException e) {
            Logger.instance().d("TOKEN__KS", "calculateMAC");
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            throw new CryptoDeviceException(NOT_CALC_MAC);
        }
        byte[] mac = calculateMAC(decrKey, messageBytes);
        rnd.nextBytes(decrKey);
        return mac;
    }

    @Override
    public String calculateHexMAC(byte[] messageBytes) throws CryptoDeviceException {
        // A null from calculateMAC passes through as null rather than hex.
        byte[] MACBytes = calculateMAC(messageBytes);
        return MACBytes != null ? bytesToHexString(MACBytes) : null;
    }

    @Override
    public byte[] calcMAC(byte[] messageBytes) throws CryptoDeviceException {
        return calculateMAC(messageBytes);
    }

    @Override
    public String calcMACStr(byte[] messageBytes) throws CryptoDeviceException {
        return calculateHexMAC(messageBytes);
    }

    @Override
    public byte[] encryptData(byte[] messageBytes) {
        // Goes through hex because encrypt takes a hex message; uses the DK key with padding. With
        // no DK stored, encrypt returns an empty string before any cipher work.
        String message = ByteUtils.bytesToHexString(messageBytes);
        String encryptedDataStr = encrypt(message, getDKKeyStr(), true);
        return ByteUtils.hexStringToByteArray(encryptedDataStr);
    }

    @Override
    public byte[] decryptData(byte[] messageBytes) {
        // Padded decryption under DK; a bad key or bad padding surfaces as a RuntimeException
        // after the integrity byte is written.
        String message = ByteUtils.bytesToHexString(messageBytes);
        byte[] decryptedData = decrypt(message, getDKKeyStr(), true);
        return decryptedData;
    }

    @Override
    public int startOnlinePinEntry(String pan, byte[] encryptedSpin) {
        /* Forget old PIN block and clear or set flags */
        pinblock = null;
        // Clearing the count and flags first means a poll of onlinePinEntered during setup reports
        // -1 on failure, otherwise 5.
        pinLength = 0;
        onlinePinEntered = false;
        onlinePinError = false;
        onlinePinCancelled = false;

        /* Save SPIN Key */
        try {
            // SPIN must be unwrapped under the stored MPIN before any digit arrives; failure marks
            // the entry as an error, so onlinePinEntered returns -1.
            saveSPIN(encryptedSpin);
        } catch (CryptoDeviceException e) {
            e.printStackTrace();
            onlinePinError = true;
            return -1;
        }

        /* Check pinpad */
        try {
            // Blocks the calling thread, checking every 50 ms, until setPinPadUIButtons supplies
            // live views for the ten digits, Enter and back. Any exception here sets the thread's
            // interrupt flag and ends the entry as an error.
            while(!checkPinpadButtons()) {
                Thread.sleep(50);
            }
        }
        catch (Exception e) {
            Thread.currentThread().interrupt();
            onlinePinError = true;
            return -1;
        }

        // Listeners write digits into pinDigits. No listener is set on the cancel view, so an
        // entry is cancelled by pressing back when nothing has been entered.
        button_1.get().setOnClickListener(view -> numPressed((byte) 1));
        button_2.get().setOnClickListener(view -> numPressed((byte) 2));
        button_3.get().setOnClickListener(view -> numPressed((byte) 3));
        button_4.get().setOnClickListener(view -> numPressed((byte) 4));
        button_5.get().setOnClickListener(view -> numPressed((byte) 5));
        button_6.get().setOnClickListener(view -> numPressed((byte) 6));
        button_7.get().setOnClickListener(view -> numPressed((byte) 7));
        button_8.get().setOnClickListener(view -> numPressed((byte) 8));
        button_9.get().setOnClickListener(view -> numPressed((byte) 9));
        button_0.get().setOnClickListener(view -> numPressed((byte) 0));
        // Enter captures pan, so the PIN block is built for the card number given to this entry.
        button_success.get().setOnClickListener(view -> successClicked(pan));
        button_backspace.get().setOnClickListener(view -> backspaceClicked());

        // 0 only means listening has begun; the result is fetched later through onlinePinEntered.
        return 0;
    }

    @Override
    public int onlinePinEntered(byte[] pinBlock) {
        // Copies 16 bytes for AES_256 and 8 otherwise, so the caller's array must be at least that
        // long. The codes are 0 with a block, 11008 after a cancel, -1 after an error, and 5 while
        // no outcome is set yet.
        try {
            pinResultLock.lock();
            if (pinBlock != null && pinblock != null && onlinePinEntered) {
                System.arraycopy(pinblock, 0, pinBlock, 0, "AES_256".equals(getAlgType()) ? 16 : 8);
                return 0;
            } else {
                if (onlinePinCancelled) {
                    return 11008;
                } else if (onlinePinError) {
                    return -1;
                } else {
                    return 5;
                }
            }
        } finally {
            pinResultLock.unlock();
        }
    }

    @Override
    public void stopOnlinePinEntry() {
        // Every reference that checkPinpadButtons tests ends up cleared or null, so a later entry
        // waits again for setPinPadUIButtons. The callback is also detached.
        synchronized (buttonsLock) {
            if (button_1 != null)
                button_1.clear();
            if (button_2 != null)
                button_2.clear();
            if (button_3 != null)
                button_3.clear();
            if (button_4 != null)
                button_4.clear();
            if (button_5 != null)
                button_5.clear();
            if (button_6 != null)
                button_6.clear();
            if (button_7 != null)
                button_7.clear();
            if (button_8 != null)
                button_8.clear();
            if (button_9 != null)
                button_9.clear();
            if (button_0 != null)
                button_0.clear();
            if (button_success != null)
                button_success.clear();
            if (button_backspace != null)
                button_backspace.clear();
            button_1 = null;
            button_2 = null;
            button_3 = null;
            button_4 = null;
            button_5 = null;
            button_6 = null;
            button_7 = null;
            button_8 = null;
            button_9 = null;
            button_0 = null;
            pinPadCallback = null;
        }
    }

    @Override
    public void setPinPadCallback(BaseCryptoDevice.PinPadCallback pinPadCallback) {
        this.pinPadCallback = pinPadCallback;
    }

    @Override
    public void setPinPadUIButtons(HashMap<String, View> pinpadButtons) {
        // A null map leaves the previous references in place.
        if (pinpadButtons == null)
            return;
        synchronized (buttonsLock) {
            // The map keys are "0" to "9", "enter", "cancel" and "back"; a missing key gives a
            // WeakReference to null, which checkPinpadButtons treats as not ready.
            button_1 = new WeakReference<>(pinpadButtons.get("1"));
            button_2 = new WeakReference<>(pinpadButtons.get("2"));
            button_3 = new WeakReference<>(pinpadButtons.get("3"));
            button_4 = new WeakReference<>(pinpadButtons.get("4"));
            button_5 = new WeakReference<>(pinpadButtons.get("5"));
            button_6 = new WeakReference<>(pinpadButtons.get("6"));
            button_7 = new WeakReference<>(pinpadButtons.get("7"));
            button_8 = new WeakReference<>(pinpadButtons.get("8"));
            button_9 = new WeakReference<>(pinpadButtons.get("9"));
            button_0 = new WeakReference<>(pinpadButtons.get("0"));
            button_success = new WeakReference<>(pinpadButtons.get("enter"));
            button_cancel = new WeakReference<>(pinpadButtons.get("cancel"));
            button_backspace = new WeakReference<>(pinpadButtons.get("back"));
        }
    }

    /**
     * Stored directly under the master key, like KLK.
     */
    @Override
    public void saveSymmetricKey(byte[] symmetricKey) throws CryptoDeviceException {
        try {
            saveKeyDirectly(symmetricKey, SIMMETRIC_KEY);
        } catch (AndroidKeyStoreException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveSymmetricKey");
            throw new CryptoDeviceException(NOT_LOADED_SYMMETRIC_KEY);
        }
    }

    @Override
    public void saveSymmetricKey(byte[] symmetricKey, int slotNumber) throws CryptoDeviceException {
        try {
            // The slot number is appended to the name, so each slot gets its own preference entry
            // and IV.
            saveKeyDirectly(symmetricKey, SIMMETRIC_KEY + slotNumber);
        } catch (AndroidKeyStoreException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "saveSymmetricKey2");
            throw new CryptoDeviceException(NOT_LOADED_SYMMETRIC_KEY);
        }
    }

    @Override
    public byte[] encryptDataBySymmetricKey(byte[] messageBytes) {
        // Padded encryption under the default symmetric key, through hex as in encryptData.
        String message = ByteUtils.bytesToHexString(messageBytes);
        String encryptedDataStr = encrypt(message, getSymmetricKey(), true);
        return ByteUtils.hexStringToByteArray(encryptedDataStr);
    }

    @Override
    public byte[] decryptDataBySymmetricKey(byte[] messageBytes) {
        String message = ByteUtils.bytesToHexString(messageBytes);
        // Uses the decrypt overload that builds its padded cipher from cryptEngine() rather than
        // cipherBlockBufferedPadded().
        return decrypt(message, getSymmetricKey(), true, true);
    }

    @Override
    public byte[] encryptDataBySymmetricKey(byte[] messageBytes, int slotNumber) {
        String message = ByteUtils.bytesToHexString(messageBytes);
        String encryptedDataStr = encrypt(message, getSymmetricKey(slotNumber), true);
        return ByteUtils.hexStringToByteArray(encryptedDataStr);
    }

    @Override
    public byte[] decryptDataBySymmetricKey(byte[] messageBytes, int slotNumber) {
        String message = ByteUtils.bytesToHexString(messageBytes);
        return decrypt(message, getSymmetricKey(slotNumber), true);
    }

    @Override
    public void encryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback dataCallback) throws CryptoDeviceException {
        // Streams chunks from the callback through doCrypt; each chunk is padded and finished on
        // its own.
        doCrypt(dataCallback, getSymmetricKey(), Mode.ENCRYPT);
    }

    @Override
    public void decryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback dataCallback) throws CryptoDeviceException {
        doCrypt(dataCallback, getSymmetricKey(), Mode.DECRYPT);
    }

    @Override
    public void encryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback dataCallback, int slotNumber) throws CryptoDeviceException {
        doCrypt(dataCallback, getSymmetricKey(slotNumber), Mode.ENCRYPT);
    }

    @Override
    public void decryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback dataCallback, int slotNumber) throws CryptoDeviceException {
        doCrypt(dataCallback, getSymmetricKey(slotNumber), Mode.DECRYPT);
    }

    /**
     * State of the decryption cache in doCryptCached; it is read and written only while holding
     * this object's monitor.
     */
    private byte[] tempKey = null;
    private BufferedBlockCipher bufferedBlockCipher;
    private Timer timer;
    private String cachedKeyStr;

    @Override
    public byte[] decryptDataBySymmetricKey(byte[] messageBytes, boolean useCache) {
        // Decrypts with the cached padded cipher for the default symmetric key.
        return doCryptCached(messageBytes, getSymmetricKey());
    }

    /**
     * Decrypt-only padded cipher over tempKey; the caller must hold the monitor and have set
     * tempKey.
     */
    private PaddedBufferedBlockCipher getCipher() {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(cryptEngine());
        CipherParameters tkKey = new KeyParameter(tempKey);
        cipher.init(false, tkKey);
        return cipher;
    }

    @Override
    public byte[] decryptDataBySymmetricKey(byte[] messageBytes, int slotNumber, boolean useCache) {
        return doCryptCached(messageBytes, getSymmetricKey(slotNumber));
    }

    /**
     * Reuses the raw key and cipher for up to 500 ms after the key was loaded, not after its last
     * use. For example, with calls at 0, 300 and 600 ms on the same key, the key loads at 0, the
     * timer wipes it at 500, and the key loads again at 600.
     */
    private synchronized byte[] doCryptCached(byte[] messageBytes, String symmetricKeyStr) {
        byte[] encData;
        try {
            // A different key string drops the cache at once, overwriting the old raw bytes before
            // the new key loads.
            if (tempKey != null && !Objects.equals(symmetricKeyStr, cachedKeyStr)) {
                rnd.nextBytes(tempKey);
                tempKey = null;
                bufferedBlockCipher = null;
            }
            if (tempKey == null) {
                tempKey = symmetricKey(symmetricKeyStr);
                cachedKeyStr = symmetricKeyStr;
                bufferedBlockCipher = null;
                // Cancelling the earlier timer keeps only one wipe pending at a time.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                /* Wipe the cached key and cipher after 500 ms */
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // This is the same monitor as the synchronized method, so the wipe cannot
                        // run in the middle of a decryption.
                        synchronized (AndroidCryptoDevice.this) {
                            if (tempKey != null) {
                                rnd.nextBytes(tempKey);
                            }
                            tempKey = null;
                            if (bufferedBlockCipher != null) {
                                bufferedBlockCipher.reset();
                            }
                            bufferedBlockCipher = null;
                            timer.cancel();
                        }
                    }
                }, 500L);
            }
            // A BouncyCastle buffered cipher resets itself after doFinal, which lets one instance
            // serve one message after another.
            if (bufferedBlockCipher == null) {
                bufferedBlockCipher = getCipher();
            }
            encData = cipherData(bufferedBlockCipher, messageBytes);
        } catch (Exception e) {
            // Every failure, including bad padding, comes out as an unchecked RuntimeException.
            throw new RuntimeException("Problem with encryption occurred" + e.toString());
        }
        return encData;
    }

    @Override
    public void setRKL(BaseCryptoDevice.RemoteKeyLoading rs) {
        // Only held for callers; nothing else in this class reads it.
        remoteKeyLoading = rs;
    }

    @Override
    public BaseCryptoDevice.RemoteKeyLoading getRKL() {
        return remoteKeyLoading;
    }

    @Override
    public boolean isEnableDUKPT() {
        // DUKPT is reported as off, and the TIK and KSN members below return fixed empty or null
        // values.
        return false;
    }

    @Override
    public void saveTIK(byte[] tik, byte[] ksn, byte[] calcKCV) {
    }
    @Override
    public byte[] getKSN() {
        return new byte[0];
    }
    @Override
    public String getHexKSN() {
        return null;
    }

    /*
     * Get keys from Preferences
     */
    private String getKlkKeyStr() {
        // The stored hex is returned even when the hash does not match; the mismatch is only
        // recorded through the native integrity byte.
        String result = Preferences.getDataStr(context, KLK_KEY);
        /* Hash sum mismatch, so flag the integrity check bit */
        if (!HashSumPreferences.check(context)) {
            writeIntegrityCheckBitToken();
        }
        return result;
    }

    private String getMMacKeyStr() {
        String result = Preferences.getDataStr(context, MMAC_KEY);
        /* Hash sum mismatch, so flag the integrity check bit */
        if (!HashSumPreferences.check(context)) {
            writeIntegrityCheckBitToken();
        }
        return result;
    }

    private String getMPINKeyStr() {
        String result = Preferences.getDataStr(context, MPIN_KEY);
        /* Hash sum mismatch, so flag the integrity check bit */
        if (!HashSumPreferences.check(context)) {
            writeIntegrityCheckBitToken();
        }
        return result;
    }

    private String getSMacKeyStr() {
        String result = Preferences.getDataStr(context, SMAC_KEY);
        /* Hash sum mismatch, so flag the integrity check bit */
        if (!HashSumPreferences.check(context)) {
            writeIntegrityCheckBitToken();
        }
        return result;
    }

    private String getTmpKeyStr() {
        String result = Preferences.getDataStr(context, TEMP_KEY);
        /* Hash sum mismatch, so flag the integrity check bit */
        if (!HashSumPreferences.check(context)) {
            writeIntegrityCheckBitToken();
        }
        return result;
    }

    private String getDKKeyStr() {
        String result = Preferences.getDataStr(context, DK_KEY);
        /* Hash sum mismatch, so flag the integrity check bit */
        if (!HashSumPreferences.check(context)) {
            writeIntegrityCheckBitToken();
        }
        return result;
    }

    String getSPINKeyStr() {
        String result = Preferences.getDataStr(context, SPIN_KEY);
        /* Hash sum mismatch, so flag the integrity check bit */
        if (!HashSumPreferences.check(context)) {
            writeIntegrityCheckBitToken();
        }
        return result;
    }

    private byte[] getSMacKey() {
        // Unlike the string getters, this one returns bytes decoded from the stored hex, ready for
        // transformKey.
        byte[] result = ByteUtils.hexStringToByteArray(Preferences.getDataStr(context, SMAC_KEY));
        /* Hash sum mismatch, so flag the integrity check bit */
        if (!HashSumPreferences.check(context)) {
            writeIntegrityCheckBitToken();
        }
        return result;
    }

    private String getSymmetricKey() {
        String result = Preferences.getDataStr(context, SIMMETRIC_KEY);
        /* Hash sum mismatch, so flag the integrity check bit */
        if (!HashSumPreferences.check(context)) {
            writeIntegrityCheckBitToken();
        }
        return result;
    }

    private String getSymmetricKey(int slotNumber) {
        // Reads the slot entry written by the slotted saveSymmetricKey.
        String result = Preferences.getDataStr(context, SIMMETRIC_KEY + slotNumber);
        /* Hash sum mismatch, so flag the integrity check bit */
        if (!HashSumPreferences.check(context)) {
            writeIntegrityCheckBitToken();
        }
        return result;
    }

    /**
     * Encrypts emptyBytes() under the named key without padding and keeps the first 3 bytes. For
     * example, an 8-byte result is 16 hex characters, which passes the 6-character minimum, and
     * bytes 0 to 2 are returned.
     */
    private byte[] calcKCV(String keyType) {
        String kcv = null;
        String messStr = ByteUtils.bytesToHexString(emptyBytes());

        // SY and DK have no case, so they give null, as does any key never saved, since encrypt
        // then returns an empty string.
        switch (keyType) {
            case KLK_KEY:
                kcv = encrypt(messStr, getKlkKeyStr(), false);
                break;
            case MMAC_KEY:
                kcv = encrypt(messStr, getMMacKeyStr(), false);
                break;
            case MPIN_KEY:
                kcv = encrypt(messStr, getMPINKeyStr(), false);
                break;
            case SMAC_KEY:
                kcv = encrypt(messStr, getSMacKeyStr(), false);
                break;
            case TEMP_KEY:
                kcv = encrypt(messStr, getTmpKeyStr(), false);
                break;
        }
        if (kcv != null && kcv.length() >= (KCV_LENGTH * 2)) {
            byte[] kcvBytesFull = hexStringToByteArray(kcv);
            byte[] kcvBytes = new byte[KCV_LENGTH];
            System.arraycopy(kcvBytesFull, 0, kcvBytes, 0, KCV_LENGTH);
            return kcvBytes;
        }
        return null;
    }

    private String encrypt(String message, String symmetricKeyStr, boolean usePadding) {
        // Convenience overload for a hex message.
        return encrypt(hexStringToByteArray(message), symmetricKeyStr, usePadding);
    }

    /**
     * Returns an empty string for a null or empty key so KCV and data callers can detect an absent
     * key. A failure writes the native integrity byte and rethrows unchecked; the raw key is
     * overwritten and the cipher reset either way.
     */
    protected String encrypt(byte[] messageBytes, String symmetricKeyStr, boolean usePadding) {
        if (symmetricKeyStr == null || symmetricKeyStr.isEmpty()) {
            return "";
        }
        BufferedBlockCipher bufferedBlockCipher = null;
        CipherParameters key = null;
        byte[] encData = null;
        byte[] encodeKey = null;

        try {
            encodeKey = symmetricKey(symmetricKeyStr);
            bufferedBlockCipher = usePadding ? cipherBlockBufferedPadded() : cipherBlockBuffered();
            key = new KeyParameter(encodeKey);
            bufferedBlockCipher.init(true, key);
            encData = cipherData(bufferedBlockCipher, messageBytes);

        } catch (Exception e) {
            new NativeBridge().writeByte(8, (byte) 4);
            throw new RuntimeException("Problem with encryption occurred" + e.toString());
        } finally {
            if (encodeKey != null) rnd.nextBytes(encodeKey);
            if (bufferedBlockCipher != null) bufferedBlockCipher.reset();
        }
        return bytesToHexString(encData);
    }

    /**
     * Unlike encrypt there is no empty-key guard, so a null or empty key string is passed to
     * symmetricKey as it is. The key bytes are overwritten and the cipher reset in every case.
     */
    private byte[] decrypt(String message, String symmetricKeyStr, boolean usePadding) {
        byte[] decData = null;
        CipherParameters key = null;
        BufferedBlockCipher bufferedBlockCipher = null;
        byte[] decodedKey = null;
        try {
            decodedKey = symmetricKey(symmetricKeyStr);
            bufferedBlockCipher = usePadding ? cipherBlockBufferedPadded() : cipherBlockBuffered();
            key = new KeyParameter(decodedKey);
            bufferedBlockCipher.init(false, key);
            decData = cipherData(bufferedBlockCipher, hexStringToByteArray(message));
        } catch (Exception e) {
            new NativeBridge().writeByte(8, (byte) 4);
            throw new RuntimeException("Problem with encryption occurred" + e.toString());
        } finally {
            if (decodedKey != null) rnd.nextBytes(decodedKey);
            if (bufferedBlockCipher != null) bufferedBlockCipher.reset();
        }
        return decData;
    }

    /**
     * Matches the three-argument decrypt except that the cipher is built directly from
     * cryptEngine().
     */
    private byte[] decrypt(String message, String symmetricKeyStr, boolean usePadding, boolean useCache) {

        byte[] decData = null;
        CipherParameters key = null;
        BufferedBlockCipher bufferedBlockCipher = null;
        byte[] decodedKey = null;
        try {
            decodedKey = symmetricKey(symmetricKeyStr);
            if (usePadding)
                bufferedBlockCipher = new PaddedBufferedBlockCipher(cryptEngine());
            else
                bufferedBlockCipher = new BufferedBlockCipher(cryptEngine());

            key = new KeyParameter(decodedKey);
            bufferedBlockCipher.init(false, key);
            decData = cipherData(bufferedBlockCipher, hexStringToByteArray(message));
        } catch (Exception e) {
            new NativeBridge().writeByte(8, (byte) 4);
            throw new RuntimeException("Problem with encryption occurred" + e.toString());
        } finally {
            if (decodedKey != null) rnd.nextBytes(decodedKey);
            if (bufferedBlockCipher != null) bufferedBlockCipher.reset();
        }
        return decData;
    }

    /**
     * getOutputSize is an upper bound, and the result is trimmed to what processBytes and doFinal
     * actually wrote. For example, padded decryption of 16 bytes holding 10 data bytes allocates
     * 16 and returns 10.
     */
    private byte[] cipherData(BufferedBlockCipher cipher, byte[] data) throws Exception {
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
     * @param keyToSave plain key bytes
     */
    private void saveKeyDirectly(byte[] keyToSave, String keyName) throws AndroidKeyStoreException {
        // Encrypting also stores the new IV under the ciphertext's hex, inside makeTransform; the
        // key entry is saved next and the hash refreshed so the next check matches.
        byte[] encryptedKey = transformKey(keyToSave, Mode.ENCRYPT);
        Preferences.saveDataStr(context, keyName, bytesToHexString(encryptedKey));
        HashSumPreferences.save(context);
    }

    /**
     * encKEK arrives encrypted under its parent key, as mapped by getParentKey. It is decrypted
     * without padding, so its length must be a whole number of blocks, then re-encrypted under the
     * master key and stored, and the plain bytes are overwritten at the end.
     */
    private void saveEncryptedKey(byte[] encKEK, String keyName) throws AndroidKeyStoreException {
        String parentKey = Preferences.getDataStr(context, getParentKey(keyName));
        if (!HashSumPreferences.check(context)) {
            writeIntegrityCheckBitToken();
        }
        byte[] data = decrypt(bytesToHexString(encKEK), parentKey, false);
        byte[] encryptedKek = transformKey(data, Mode.ENCRYPT);
        Preferences.saveDataStr(context, keyName, bytesToHexString(encryptedKek));
        HashSumPreferences.save(context);
        rnd.nextBytes(data);
    }

    /**
     * Sets up the keystore and master key on first use, then runs one AES/CBC/NoPadding pass, so
     * the input length must be a multiple of 16 bytes or the call fails with CANNOT_ENCRYPT or
     * CANNOT_DECRYPT. On DECRYPT the input is stored ciphertext, and its hex names the preference
     * that holds its IV.
     */
    byte[] transformKey(byte[] toTransformKey, Mode mode) throws AndroidKeyStoreException {
        if (keyStore == null)
            keyStore = createKeyStore();
        // A key is generated only when the alias is absent; an existing master key is not replaced
        // here.
        if (!containsMasterKey(keyStore))
            generateMasterKey();
        if (masterKey == null)
            masterKey = getMasterKey(keyStore);
        /* Check that the master key is kept in secure hardware */
        checkKey(masterKey);
        Cipher cipher = createCipher(masterKey, mode, bytesToHexString(toTransformKey));
        return makeTransform(cipher, mode, toTransformKey);
    }

    /**
     * Reports problems but does not reject: a key outside secure hardware only writes
     * INSECURE_KEYS, and transformKey carries on. A lookup failure writes both the critical and
     * the insecure value and is otherwise swallowed.
     */
    private void checkKey(SecretKey masterKey) {
        SecretKeyFactory factory = null;
        try {
            factory = SecretKeyFactory.getInstance(masterKey.getAlgorithm(), "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "checkKey1");
            e.printStackTrace();
        }
        KeyInfo secKeyInfo;
        try {
            secKeyInfo = (KeyInfo) factory.getKeySpec(masterKey, KeyInfo.class);
            if (!secKeyInfo.isInsideSecureHardware()) {
                new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, INSECURE_KEYS);
                Logger.instance().d("TOKEN__KS", "checkKey2");
            }
        } catch (Exception e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, INSECURE_KEYS);
            Logger.instance().d("TOKEN__KS", "checkKey3");
        }
    }

    private KeyStore createKeyStore() throws AndroidKeyStoreException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) opens the AndroidKeyStore provider, which needs no input stream or
            // password.
            keyStore.load(null);
            return keyStore;
        } catch (CertificateException | IOException | NoSuchAlgorithmException | KeyStoreException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "createKeyStore");
            throw new AndroidKeyStoreException(CANNOT_INIT_KEYSTORE, e.getMessage());
        }
    }

    private boolean containsMasterKey(KeyStore keyStore) throws AndroidKeyStoreException {
        try {
            return keyStore.containsAlias(MASTER_KEY);
        } catch (KeyStoreException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "containsMasterKey");
            throw new AndroidKeyStoreException(CANNOT_INIT_KEYSTORE, e.getMessage());
        }
    }

    /**
     * 128-bit AES for CBC without padding. Randomized encryption makes the keystore choose each
     * IV, which is why createCipher passes none when encrypting.
     */
    private void generateMasterKey() throws AndroidKeyStoreException {
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "generateMasterKey2");
            throw new AndroidKeyStoreException(INCORRECT_OS_VERSION);
        }
        /* Request a StrongBox backed master key where supported (API >= 28) */
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(MASTER_KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setKeySize(128);
        // StrongBox is requested only on API 28 and above.
        if (Build.VERSION.SDK_INT >= 28) {
            builder.setIsStrongBoxBacked(true);
        }
        KeyGenParameterSpec keyGenParameterSpec = builder.build();
        try {
            keyGenerator.init(keyGenParameterSpec);
        } catch (InvalidAlgorithmParameterException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "generateMasterKey3");
            throw new AndroidKeyStoreException(CANNOT_GENERATE_MASTER_KEY, e.getMessage());
        }
        try {
            // A StrongBox failure shows up at generation, not at init, so the fallback re-inits
            // the generator with the same spec minus StrongBox. The generateKey after this block
            // uses whichever spec was last given to init.
            keyGenerator.generateKey();
        } catch (StrongBoxUnavailableException e) {
            /* StrongBox is unavailable, so fall back to a key without it */
            builder = new KeyGenParameterSpec.Builder(MASTER_KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setKeySize(128);
            keyGenParameterSpec = builder.build();
            try {
                keyGenerator.init(keyGenParameterSpec);
            } catch (InvalidAlgorithmParameterException e2) {
                throw new AndroidKeyStoreException(CANNOT_GENERATE_MASTER_KEY, e2.getMessage());
            }
        }
        keyGenerator.generateKey();
    }

    private SecretKey getMasterKey(KeyStore keyStore) throws AndroidKeyStoreException {
        KeyStore.SecretKeyEntry secretKeyEntry;
        try {
            // The cast relies on the alias holding a secret key entry, which generateMasterKey
            // creates.
            secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(MASTER_KEY, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "getMasterKey");
            throw new AndroidKeyStoreException(CANNOT_GET_MASTER_KEY, e.getMessage());
        }
        return secretKeyEntry.getSecretKey();
    }

    /**
     * keyIV is the hex of the data being transformed; only DECRYPT uses it, as the name of the
     * preference where makeTransform stored the IV.
     */
    private Cipher createCipher(SecretKey masterKey, Mode mode, String keyIV) throws AndroidKeyStoreException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "createCipher1");
            throw new AndroidKeyStoreException(CANNOT_CREATE_CIPHER_FOR_MASTER_KEY, e.getMessage());
        }
        try {
            int androidMode = (mode == Mode.DECRYPT)
                    ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
            if (mode == Mode.DECRYPT) {
                String IV = Preferences.getDataStr(context, keyIV);
                /* Hash sum mismatch, so flag the integrity check bit */
                if (!HashSumPreferences.check(context)) {
                    writeIntegrityCheckBitToken();
                }
                AlgorithmParameterSpec ivSpec = new IvParameterSpec(hexStringToByteArray(IV));
                cipher.init(androidMode, masterKey, ivSpec);
            } else {
                // No IV is passed here; the keystore generates one, and makeTransform reads it
                // back through getIV.
                cipher.init(androidMode, masterKey);
            }
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "createCipher2");
            throw new AndroidKeyStoreException(CANNOT_INIT_CIPHER_FOR_MASTER_KEY, e.getMessage());
        }
        return cipher;
    }

    /**
     * For example, encrypting key K yields ciphertext C, and preferences then map hex(C) to
     * hex(IV), so a later decryption of C finds its IV by that same hex. The hash is saved again
     * because the new IV entry changed the file.
     */
    private byte[] makeTransform(Cipher cipher, Mode mode, byte[] inKey) throws AndroidKeyStoreException {
        try {
            byte[] result = cipher.doFinal(inKey);
            /* On encryption, save the IV under the hex form of the encrypted key */
            if (mode == Mode.ENCRYPT) {
                Preferences.saveDataStr(context, bytesToHexString(result), bytesToHexString(cipher.getIV()));
                HashSumPreferences.save(context);
            }
            return result;
        } catch (BadPaddingException | IllegalBlockSizeException | IllegalStateException e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "makeTransform");
            throw new AndroidKeyStoreException(((mode == Mode.DECRYPT) ? CANNOT_DECRYPT : CANNOT_ENCRYPT), e.getMessage());
        }
    }

    /**
     * Wrapping hierarchy: KLK is the parent of MMAC and MPIN, MMAC of SMAC and DK, and MPIN of
     * SPIN. Any other name gives null.
     */
    private String getParentKey(String keyName) {
        String parentKeyName = null;

        switch (keyName) {
            case MMAC_KEY: {
                parentKeyName = KLK_KEY;
                break;
            }

            case SMAC_KEY: {
                parentKeyName = MMAC_KEY;
                break;
            }

            case MPIN_KEY: {
                parentKeyName = KLK_KEY;
                break;
            }

            case SPIN_KEY: {
                parentKeyName = MPIN_KEY;
                break;

            }

            case DK_KEY: {
                parentKeyName = MMAC_KEY;
                break;
            }

            default: {
                parentKeyName = null;
                break;
            }
        }
        return parentKeyName;
    }

    /**
     * One cipher serves every chunk, and cipherData finishes each one, so each output is a
     * complete padded result of its own input chunk. The loop stops on cancellation or a null
     * chunk, and any failure, including one from the callback, becomes
     * CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA after the critical token is written.
     */
    private void doCrypt(BaseKeystoreEncrypter.DataCallback dataKeyCallback, String symmetricKeyStr, Mode mode) throws CryptoDeviceException {
        // Starts as an empty array so the wipe in finally still works if symmetricKey throws.
        byte[] toBAfterfKey = new byte[0];
        try {
            toBAfterfKey = symmetricKey(symmetricKeyStr);
            PaddedBufferedBlockCipher paddedBlockCipher =
                    createTempCipher(mode == Mode.ENCRYPT, toBAfterfKey);
            while (!dataKeyCallback.cancelled()) {
                byte[] dataForEncryption = dataKeyCallback.dataForPrepare();
                if (dataForEncryption == null) break;
                dataKeyCallback.preparedData(cipherData(paddedBlockCipher, dataForEncryption));
            }
        } catch (Exception e) {
            new SecurityTokenWriter().writeValue(KEYSTORE_ERROR_NUM, KEYSTORE_CRITICAL_ERROR);
            Logger.instance().d("TOKEN__KS", "doCrypt");
            throw new CryptoDeviceException(CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA);
        } finally {
            rnd.nextBytes(toBAfterfKey);
        }
    }

    private PaddedBufferedBlockCipher createTempCipher(boolean forEncrypt, byte[] toBABeforeKey) {
        PaddedBufferedBlockCipher paddedBlockCipher = new PaddedBufferedBlockCipher(cryptEngine());
        paddedBlockCipher.init(forEncrypt, new KeyParameter(toBABeforeKey));
        return paddedBlockCipher;
    }

    private boolean checkPinpadButtons() {
        synchronized (buttonsLock) {
            // button_cancel is not required for the pad to count as ready.
            return button_1 != null && button_1.get() != null &&
                    button_2 != null && button_2.get() != null &&
                    button_3 != null && button_3.get() != null &&
                    button_4 != null && button_4.get() != null &&
                    button_5 != null && button_5.get() != null &&
                    button_6 != null && button_6.get() != null &&
                    button_7 != null && button_7.get() != null &&
                    button_8 != null && button_8.get() != null &&
                    button_9 != null && button_9.get() != null &&
                    button_0 != null && button_0.get() != null &&
                    button_success != null && button_success.get() != null &&
                    button_backspace != null && button_backspace.get() != null;
        }
    }

    /**
     * Back on an empty entry cancels: under pinResultLock the flags switch to cancelled, so
     * onlinePinEntered returns 11008. Otherwise it clears every digit, not only the last one, and
     * calls onClearPressed.
     */
    private void backspaceClicked() {
        if (pinLength == 0) {
            try {
                pinResultLock.lock();
                pinblock = null;
                pinDigits.muddle();
                if (pinPadCallback != null) {
                    pinPadCallback.onCancelPressed();
                }
                onlinePinEntered = false;
                onlinePinCancelled = true;
                onlinePinError = false;
            } finally {
                pinResultLock.unlock();
            }
        } else {
            pinLength = 0;
            pinDigits.muddle();
            if (pinPadCallback != null) {
                pinPadCallback.onClearPressed();
            }
        }
    }

    /**
     * Ignored unless 4 to 12 digits were entered. onlinePinError is set before the block is built,
     * so an exception from createPinblock or the callback leaves the entry marked as an error;
     * only reaching error = false flips both flags in finally.
     */
    private void successClicked(String pan) {
        if (pinLength < MIN_PIN_LENGTH || pinLength > MAX_PIN_LENGTH) {
            return;
        }

        boolean error = true;
        try {
            pinResultLock.lock();
            onlinePinEntered = false;
            onlinePinError = true;
            pinblock = createPinblock(pan);
            if (pinPadCallback != null) {
                pinPadCallback.onOkPressed();
            }
            pinDigits.muddle();
            onlinePinCancelled = false;
            error = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!error) {
                onlinePinEntered = true;
                onlinePinError = false;
            }
            pinResultLock.unlock();
        }
    }

    /**
     * A 13th digit is dropped. Each digit goes into pinDigits at the current count, so pressing 1,
     * 2 and 3 fills indexes 0 to 2 and leaves pinLength at 3.
     */
    private void numPressed(byte num) {
        if(pinLength == MAX_PIN_LENGTH){
            return;
        }
        pinDigits.set(pinLength, num);
        pinLength++;
        if (pinPadCallback != null) {
            pinPadCallback.onNumPressed();
        }
    }

    /**
     * Direction passed to transformKey, createCipher, makeTransform and doCrypt.
     */
    enum Mode {
        ENCRYPT,
        DECRYPT;
    }

    /**
     * Flags an integrity problem through the native bridge; encrypt and decrypt make the same call
     * when they fail.
     */
    private void writeIntegrityCheckBitToken() {
        new NativeBridge().writeByte(8, (byte) 4);
    }

    /**
     * Work with hash sum for valid or invalid check preferences.xml file
     */
    private static class HashSumPreferences {

        /**
         * Save to file hash sum
         *
         * @param context is used application context
         */
        public static void save(Context context) {
            // Hashes the whole preferences file as read by read(); it must run after every write
            // so that check() keeps passing.
            HashSum.Preferences.save(context, HashSum.Key.PREFERENCES, calculate(context));
        }

        /**
         * Comparing calculate hash sum and save hash sum
         *
         * @param context is used application context
         * @return <code>true</code> if values are equals, else (<code>false</code>)
         */
        public static boolean check(Context context) {
            // Recomputes from the current file bytes and compares them with the stored hash.
            return HashSum.compare(context, HashSum.Key.PREFERENCES, read(context));
        }

        /**
         * Check if shared preferences file is missing or empty
         *
         * @param context is used application context
         * @return <code>true</code> if shared preferences empty, else (<code>false</code>)
         */
        public static boolean isEmpty(Context context) {
            File file = getFilePreferences(context);
            // A missing file and a zero-length file both count as empty.
            return !file.exists() || file.length() == 0;
        }


        /**
         * Calculate hash sum shared preferences
         *
         * @param context is used application context
         * @return value hexadecimal hash sum
         */
        private static String calculate(Context context) {
            // Hashes the same bytes that check() compares, so save and check agree on an unchanged
            // file.
            return HashSum.calculate(read(context));
        }

        /**
         * Read shared preferences data
         *
         * @param context is used application context
         * @return value bytes data in shared preferences file
         */
        private static byte[] read(Context context) {
            // Returns an empty array when the file is missing or any read error occurs.
            File file = getFilePreferences(context);

            if (!file.exists()) {
                return new byte[0];
            }

            byte[] data = new byte[0];

            try (InputStream inputStream = new FileInputStream(file)) {
                // Sized from one reading of the file length. If the file grows before reading
                // ends, put overflows, the exception is caught, and an empty array is returned.
                ByteBuffer contentBuff = ByteBuffer.allocate((int) file.length());
                byte[] buffer = new byte[4096];
                int readSize;

                while ((readSize = inputStream.read(buffer)) != -1) {
                    // A full 4096-byte read is copied whole, and a shorter one only up to
                    // readSize.
                    if (buffer.length == readSize) {
                        contentBuff.put(buffer);
                    } else {
                        contentBuff.put(buffer, 0, readSize);
                    }
                }

                data = contentBuff.array();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }

        /**
         * @param context is used application context
         * @return value shared preferences <code>File</code> object
         */
        private static File getFilePreferences(Context context) {
            // Built under getFilesDir(); save, check and isEmpty all use this same path.
            File dir = new File(context.getFilesDir(), "shared_prefs");
            return new File(dir, "com.torrovik.cardterminal_preferences.xml");
        }
    }

    /**
     * The keyboard flag is fixed at false, and its setter ignores the value.
     */
    @Override
    public boolean isCustomKeyboard() {
        return false;
    }
    @Override
    public void setIsCustomKeyboard(boolean showCustomKeyboard) {

    }
    /**
     * The KCV, log and KSN members below return empty arrays or null, and the void ones do
     * nothing; real KCVs come from the getKCVFor and getHexKCVFor methods above.
     */
    @Override
    public byte[] getTempKeyKcv() throws CryptoDeviceException {
        return new byte[0];
    }
    @Override
    public String getTempKeyKcvStr() throws CryptoDeviceException {
        return null;
    }
    @Override
    public byte[] getKLKKcv() throws CryptoDeviceException {
        return new byte[0];
    }
    @Override
    public String getKLKKcvStr() throws CryptoDeviceException {
        return null;
    }
    @Override
    public byte[] getMMACKcv() throws CryptoDeviceException {
        return new byte[0];
    }
    @Override
    public String getMMACKcvStr() throws CryptoDeviceException {
        return null;
    }
    @Override
    public byte[] getMPINKcv() throws CryptoDeviceException {
        return new byte[0];
    }
    @Override
    public String getMPINKcvStr() throws CryptoDeviceException {
        return null;
    }
    @Override
    public byte[] getSMACKcv() throws CryptoDeviceException {
        return new byte[0];
    }
    @Override
    public String getSMACKcvStr() throws CryptoDeviceException {
        return null;
    }
    @Override
    public void saveLog(byte[] log) throws CryptoDeviceException {

    }
    @Override
    public byte[] getLogKcv() throws CryptoDeviceException {
        return new byte[0];
    }
    @Override
    public String getLogKcvStr() throws CryptoDeviceException {
        return null;
    }
    @Override
    public byte[] encryptLogData(byte[] logData) throws CryptoDeviceException {
        return new byte[0];
    }
    @Override
    public byte[] decryptLogData(byte[] logData) throws CryptoDeviceException {
        return new byte[0];
    }
    @Override
    public void increaseKSN() throws CryptoDeviceException {

    }
    @Override
    public String getKSNStr() throws CryptoDeviceException {
        return null;
    }
    @Override
    public byte[] decryptDataBySymmetricKeyFromLocalArea(byte[] messageBytes) throws CryptoDeviceException {
        return new byte[0];
    }
    @Override
    public void cancel() {

    }
    @Override
    public int getPinScreenId() {
        // Returns a fixed screen id.
        return 147;
    }
    @Override
    public boolean format() {
        // No formatting happens; false is returned every time.
        return false;
    }
}
