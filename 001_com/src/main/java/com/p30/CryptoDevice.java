/*
 * Drives the pad's key storage and crypto calls through PinpadApi to meet the terminal's
 * crypto-device contract. Keys are loaded in a chain: the KLK and the temporary key go straight
 * into master slots, MMAC and MPIN are written with the KLK slot as parent, and the SMAC, log, DK
 * and SPIN work keys are written with MMAC or MPIN as parent, so each parent must be stored first.
 * Check values come from encrypting eight zero bytes and keeping three of the output bytes. Online
 * PIN entry runs on one worker thread: startOnlinePinEntry resets shared flags and queues the
 * prompt, the worker holds a ReentrantLock until the pad returns, callers poll onlinePinEntered,
 * and cancel stops the prompt and marks a timeout. Symmetric-key work is passed to the wrapped
 * BaseCryptoDevice.
 */
package com.p30;

import android.view.View;

import com.torrovik.cardterminal.hal.AbstractCryptoDevice;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.BaseCustomerScreen;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.Preferences;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.ex.trans.api.PinpadApi;
import com.ex.trans.api.SystemApi;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

public class CryptoDevice extends AbstractCryptoDevice {

    private static final String TAG = CryptoDevice.class.getCanonicalName();

    /**
     * Only stored by setRKL and handed back by getRKL; nothing else in this class reads it.
     */
    private BaseCryptoDevice.RemoteKeyLoading remoteKeyLoading;

    private final BaseCustomerScreen customerScreen;
    private final BaseCryptoDevice cryptoDevice;
    private final Preferences preferences;
    /**
     * Held by the PIN worker for the whole prompt; onlinePinEntered tests it with tryLock and
     * cancel with isLocked, so holding it means an entry is in progress.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * A single-thread pool, so queued PIN entries run one after another, never side by side.
     */
    private ThreadPoolExecutor executor;

    /**
     * Outcome of the last PIN entry, written by the worker while it holds the lock and read by
     * onlinePinEntered under the same lock; startOnlinePinEntry clears all of them before queuing
     * a new entry.
     */
    private boolean pinEntered;
    private boolean pinError;
    private boolean pinCancelled;
    private boolean timeout;
    private byte[] pinBlock;

    /**
     * Master-key slots, used with key type M_KEY; MMAC and MPIN are written with the KLK slot as
     * parent, so the KLK must be loaded before them.
     */
    private final int KLK_KEY_IDX = 0;
    private final int MPIN_KEY_IDX = 1;
    private final int MMAC_KEY_IDX = 2;
    private final int TEMP_KEY_IDX = 3;

    /**
     * Work-key slots, used with key type W_KEY; the numbers overlap the master slots (0 is both
     * KLK and SMAC), so the key type passed to PPDes_Api decides which key is used.
     */
    private final int SMAC_KEY = 0;
    private final int LOG_KEY = 1;
    private final int DK_KEY = 2;
    private final int SPIN_KEY = 3;

    /**
     * Key-type selectors passed to PPDes_Api to pick the master-key or the work-key table.
     */
    private final byte M_KEY = 1;
    private final byte W_KEY = 2;

    private final int MODE_3DES_ENCRYPT = 3;
    private final int MODE_3DES_DECRYPT = 131;

    private final byte ANSI_X9_19 = 0;

    private final int kcvLength = 3;

    public CryptoDevice(BaseCryptoDevice cryptoDevice, Preferences preferences, BaseCustomerScreen customerScreen) {
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        this.cryptoDevice = cryptoDevice;
        this.preferences = preferences;
        this.customerScreen = customerScreen;
    }

    @Override
    public synchronized void saveTempKey(byte[] key24Bytes) throws CryptoDeviceException {
        // The temporary key is written straight into master slot 3 with no parent key, unlike MMAC
        // and MPIN.
        int result = PinpadApi.PPWriteMKey_Api(TEMP_KEY_IDX, MODE_3DES_ENCRYPT, key24Bytes);
        if (result != 0) throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
    }

    @Override
    public synchronized void saveKLK(byte[] klkKey) throws SaveKLKException {
        int result = PinpadApi.PPWriteMKey_Api(KLK_KEY_IDX, MODE_3DES_ENCRYPT, klkKey);
        if (result != 0) throw new SaveKLKException();
    }

    @Override
    public synchronized void saveMMAC(byte[] mmacBytes) throws CryptoDeviceException {
        // The KLK slot is passed as parent and the MMAC slot as target, with the decrypt mode; any
        // return code other than 0 becomes NOT_LOADED_MMAC.
        int result = PinpadApi.PPWriteKey_Api(
                KLK_KEY_IDX,
                MMAC_KEY_IDX,
                mmacBytes,
                M_KEY,
                MODE_3DES_DECRYPT,
                ByteUtils.hexStringToByteArray("FF")
        );
        if (result != 0) throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MMAC);
    }

    @Override
    public synchronized void saveMPIN(byte[] mpinBytes) throws CryptoDeviceException {
        int result = PinpadApi.PPWriteKey_Api(
                KLK_KEY_IDX,
                MPIN_KEY_IDX,
                mpinBytes,
                M_KEY,
                MODE_3DES_DECRYPT,
                ByteUtils.hexStringToByteArray("FF")
        );
        if (result != 0) throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MPIN);
    }

    @Override
    public synchronized void saveSMAC(byte[] smacBytes) throws CryptoDeviceException {
        // SMAC is written as a work key with the MMAC slot as parent, so saveMMAC has to succeed
        // first.
        int result = PinpadApi.PPWriteWKey_Api(MMAC_KEY_IDX, SMAC_KEY, MODE_3DES_DECRYPT, smacBytes);
        if (result != 0) throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SMAC);
    }

    @Override
    public synchronized void saveLog(byte[] logBytes) throws CryptoDeviceException {
        int result = PinpadApi.PPWriteWKey_Api(MMAC_KEY_IDX, LOG_KEY, MODE_3DES_DECRYPT, logBytes);
        if (result != 0) throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_LOG_KEY);
    }

    @Override
    public synchronized void saveDK(byte[] dkBytes) throws CryptoDeviceException {
        int result = PinpadApi.PPWriteWKey_Api(MMAC_KEY_IDX, DK_KEY, MODE_3DES_DECRYPT, dkBytes);
        if (result != 0) throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_DK);
    }

    @Override
    public synchronized void saveSPIN(byte[] spinBytes) throws CryptoDeviceException {
        // SPIN takes the MPIN slot as parent, not MMAC, so saveMPIN has to succeed first.
        int result = PinpadApi.PPWriteWKey_Api(MPIN_KEY_IDX, SPIN_KEY, MODE_3DES_DECRYPT, spinBytes);
        if (result != 0) throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SPIN);
    }

    @Override
    public synchronized byte[] getTempKeyKcv() {
        // Eight zero bytes are encrypted under master slot 3 and only the first three of the eight
        // output bytes are kept as the check value.
        byte[] data = getZeroData();
        byte[] rect = new byte[8];
        byte[] kcv = new byte[3];
        PinpadApi.PPDes_Api(TEMP_KEY_IDX, MODE_3DES_ENCRYPT, M_KEY, data, data.length, rect);
        System.arraycopy(rect, 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public synchronized String getTempKeyKcvStr() {
        byte[] kcv = getTempKeyKcv();
        // The three KCV bytes become six hex characters.
        if (kcv != null) return ByteUtils.bytesToHexString(kcv);
        return null;
    }

    @Override
    public synchronized byte[] getKLKKcv() {
        byte[] data = getZeroData();
        byte[] rect = new byte[8];
        byte[] kcv = new byte[3];
        PinpadApi.PPDes_Api(KLK_KEY_IDX, MODE_3DES_ENCRYPT, M_KEY, data, data.length, rect);
        System.arraycopy(rect, 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public synchronized String getKLKKcvStr() {
        byte[] kcv = getKLKKcv();
        if (kcv != null) return ByteUtils.bytesToHexString(kcv);
        return null;
    }

    @Override
    public synchronized byte[] getMMACKcv() {
        byte[] data = getZeroData();
        byte[] rect = new byte[8];
        byte[] kcv = new byte[3];
        PinpadApi.PPDes_Api(MMAC_KEY_IDX, MODE_3DES_ENCRYPT, M_KEY, data, data.length, rect);
        System.arraycopy(rect, 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public synchronized String getMMACKcvStr() {
        byte[] kcv = getMMACKcv();
        if (kcv != null) return ByteUtils.bytesToHexString(kcv);
        return null;
    }

    @Override
    public synchronized byte[] getMPINKcv() {
        byte[] data = getZeroData();
        byte[] rect = new byte[8];
        byte[] kcv = new byte[3];
        PinpadApi.PPDes_Api(MPIN_KEY_IDX, MODE_3DES_ENCRYPT, M_KEY, data, data.length, rect);
        System.arraycopy(rect, 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public synchronized String getMPINKcvStr() {
        byte[] kcv = getMPINKcv();
        if (kcv != null) return ByteUtils.bytesToHexString(kcv);
        return null;
    }

    @Override
    public synchronized byte[] getSMACKcv() {
        byte[] data = getZeroData();
        byte[] rect = new byte[8];
        byte[] kcv = new byte[3];
        // SMAC is read from the work-key table through W_KEY, so slot 0 here is not the KLK even
        // though the index is the same.
        PinpadApi.PPDes_Api(SMAC_KEY, MODE_3DES_ENCRYPT, W_KEY, data, data.length, rect);
        System.arraycopy(rect, 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public synchronized String getSMACKcvStr() {
        byte[] kcv = getSMACKcv();
        if (kcv != null) return ByteUtils.bytesToHexString(kcv);
        return null;
    }

    @Override
    public synchronized byte[] getLogKcv() {
        byte[] data = getZeroData();
        byte[] rect = new byte[8];
        byte[] kcv = new byte[3];
        PinpadApi.PPDes_Api(LOG_KEY, MODE_3DES_ENCRYPT, W_KEY, data, data.length, rect);
        System.arraycopy(rect, 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public synchronized String getLogKcvStr() {
        byte[] kcv = getLogKcv();
        if (kcv != null) return ByteUtils.bytesToHexString(kcv);
        return null;
    }

    @Override
    public synchronized byte[] calcMAC(byte[] dataBytes) throws CryptoDeviceException {
        byte[] MAC = new byte[8];
        // The pad fills an eight-byte MAC; any return other than 0 throws NOT_CALC_MAC instead of
        // handing back the buffer.
        int mac = PinpadApi.PPMac_Api(KLK_KEY_IDX, MODE_3DES_ENCRYPT, dataBytes, dataBytes.length, MAC, 0);
        if (mac == 0) {
            return MAC;
        }
        throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
    }

    @Override
    public synchronized String calcMACStr(byte[] dataBytes) throws CryptoDeviceException {
        byte[] calcMAC = calcMAC(dataBytes);
        if (calcMAC != null) return ByteUtils.bytesToHexString(calcMAC);
        return null;
    }

    @Override
    public synchronized byte[] encryptData(byte[] plainDataBytes) throws CryptoDeviceException {
        // No padding is added, so the output buffer is exactly as long as the input.
        byte[] encData = new byte[plainDataBytes.length];
        int enc = PinpadApi.PPDes_Api(W_KEY, MODE_3DES_ENCRYPT, W_KEY, plainDataBytes, plainDataBytes.length, encData);
        if (enc == 0) {
            return encData;
        }
        throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
    }

    @Override
    public byte[] decryptData(byte[] decDataBytes) throws CryptoDeviceException {
        byte[] decData = new byte[decDataBytes.length];
        int dec = PinpadApi.PPDes_Api(W_KEY, MODE_3DES_DECRYPT, W_KEY, decDataBytes, decDataBytes.length, decData);
        if (dec == 0) {
            return decData;
        }
        throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
    }

    @Override
    public synchronized byte[] encryptLogData(byte[] plainDataBytes) throws CryptoDeviceException {
        Logger.instance().i(TAG, "encryptLogData");
        return new byte[0];
    }

    @Override
    public synchronized byte[] decryptLogData(byte[] encDataBytes) throws CryptoDeviceException {
        Logger.instance().i(TAG, "decryptLogData");
        return new byte[0];
    }

    @Override
    public synchronized int startOnlinePinEntry(final String pan, byte[] spinBytes) throws CryptoDeviceException {

        // SPIN is stored first, and if that fails the exception leaves before any flag is reset or
        // a worker is queued.
        saveSPIN(spinBytes);

        // Flags are cleared before the task is queued, so a poll that runs before the worker takes
        // the lock sees no outcome and answers 5, not the previous entry's result.
        this.pinEntered = false;
        this.pinError = false;
        this.pinCancelled = false;
        this.timeout = false;
        this.pinBlock = null;

        // Runs on the single worker thread; the caller gets 0 at once and learns the outcome only
        // by polling onlinePinEntered.
        executor.execute(() -> {
            lock.lock();

            byte[] pinBlock = new byte[16];

            customerScreen.displayEnterPin();

            // A short pause between drawing the prompt and starting the pad's PIN read.
            SystemApi.Delay_Api(100);

            // Blocks until the pad finishes; the PAN bytes go in and the result fills the 16-byte
            // local buffer.
            int result = PinpadApi.PPGetPwd_Api(3, 0, 4, pan.getBytes(), pinBlock, 3);

            if (result == 0) {
               // The stored block keeps the first idx bytes reported by findLastZeroByte, e.g. idx
               // 8 keeps bytes 0 to 7; with -1 all 16 bytes are kept.
               int idx = ByteUtils.findLastZeroByte(pinBlock);
               if (idx == -1) {
                   this.pinBlock = pinBlock;
               } else {
                   this.pinBlock = new byte[idx];
                   System.arraycopy(pinBlock, 0, this.pinBlock, 0, idx);
               }
               pinEntered = true;
            }

            // Each listed code sets one flag; any other non-zero code sets none, so polls keep
            // answering 5.
            if (result == 2) {
                pinCancelled = true;
            }

            if (result == 3) {
                timeout = true;
            }

            if (result == 4) {
                pinError = true;
            }

            // Released only after the flags are set, so a poll that wins the lock always sees the
            // finished outcome.
            lock.unlock();
        });

        return 0;
    }

    @Override
    public synchronized int onlinePinEntered(byte[] blockPin) {
        // The entry holds the lock while the customer types, so a poll then answers "not yet".
        if (!lock.tryLock()) {
            return 5;
        }
        try {
            // Success needs a caller buffer, a stored block and the entered flag; eight bytes are
            // copied, so both arrays need at least eight bytes or arraycopy throws.
            if (blockPin != null && this.pinBlock != null && this.pinEntered) {
                System.arraycopy(this.pinBlock, 0, blockPin, 0, 8);
                return 0;
            }

            // Checked in this order, so cancel wins over error and error over timeout; the timeout
            // that cancel() sets shows only when no other flag is set.
            if (pinCancelled) {
                return 0x2b00;
            } else if (pinError) {
                return -1;
            } else if (timeout) {
                return 0x7d2;
            } else {
                return 5;
            }
        } finally {
            lock.unlock();
        }

    }

    @Override
    public synchronized void stopOnlinePinEntry() throws CryptoDeviceException {
        // The twelve characters of CANCELTOQUIT are copied into a 16-byte buffer and exactly those
        // 12 bytes are sent over the USB link; a non-zero return throws INPUT_ONLINE_PIN.
        byte[] bytesCancel = new byte[16];
        com.ex.utils.ByteUtils.strcpy(bytesCancel, "CANCELTOQUIT");
        int cancel = SerialComm.getUsb().sendData(bytesCancel, 12);
        if (cancel != 0) {
            throw new CryptoDeviceException(CryptoDeviceErrors.INPUT_ONLINE_PIN);
        }
    }

    @Override
    public synchronized void setPinPadUIButtons(HashMap<String, View> btnUiList) {
    }

    @Override
    public synchronized void setPinPadCallback(BaseCryptoDevice.PinPadCallback pinPadCallbackLink) {
    }

    @Override
    public synchronized void saveSymmetricKey(byte[] key32Bytes) throws CryptoDeviceException {
        // Symmetric-key calls do not go through PinpadApi; they are passed to the device given to
        // the constructor.
        cryptoDevice.saveSymmetricKey(key32Bytes);
    }

    @Override
    public synchronized byte[] encryptDataBySymmetricKey(byte[] plainDataBytes) throws CryptoDeviceException {
        return cryptoDevice.encryptDataBySymmetricKey(plainDataBytes);
    }

    @Override
    public synchronized byte[] decryptDataBySymmetricKey(byte[] encDataBytes) throws CryptoDeviceException {
        return cryptoDevice.decryptDataBySymmetricKey(encDataBytes);
    }

    @Override
    public synchronized byte[] decryptDataBySymmetricKeyFromLocalArea(byte[] encDataBytes) throws CryptoDeviceException {
        Logger.instance().i(TAG, "decryptDataBySymmetricKeyFromLocalArea");
        return new byte[0];
    }

    @Override
    public synchronized void setRKL(BaseCryptoDevice.RemoteKeyLoading remoteKeyLoadingRealization) {
        this.remoteKeyLoading = remoteKeyLoadingRealization;
    }

    @Override
    public synchronized BaseCryptoDevice.RemoteKeyLoading getRKL() {
        return this.remoteKeyLoading;
    }

    @Override
    public synchronized boolean isEnableDUKPT() {
        Logger.instance().i(TAG, "");
        return false;
    }

    @Override
    public synchronized void saveTIK(byte[] tikBytes, byte[] ksnBytes, byte[] kcvBytes) throws CryptoDeviceException {
        Logger.instance().i(TAG, "");
    }

    @Override
    public synchronized byte[] getKSN() throws CryptoDeviceException {
        Logger.instance().i(TAG, "");
        return new byte[0];
    }

    @Override
    public synchronized String getKSNStr() throws CryptoDeviceException {
        Logger.instance().i(TAG, "getKSNStr");
        return null;
    }

    @Override
    public synchronized int getPinScreenId() {
        return 0xAD;
    }

    @Override
    public synchronized  void increaseKSN() {
        Logger.instance().i(TAG, "increaseKSN");
    }

    @Override
    public synchronized void cancel() {
        Logger.instance().i(TAG, "cancel");
        // A PIN prompt in progress is stopped on the pad first, so the entry ends and frees the lock.
        if (lock.isLocked()) {
            try {
                stopOnlinePinEntry();
            } catch (CryptoDeviceException e) {
                Logger.instance().w(TAG, "Failed to stop the PIN entry: " + e.getMessage());
            }
        }
        // lock() waits until the worker releases the lock, and since cancel holds this object's
        // monitor meanwhile, polls through onlinePinEntered also wait until the prompt has ended.
        try {
            lock.lock();
            timeout = true;
        } catch (Exception ignore) {

        } finally {
            lock.unlock();
        }
    }

    /**
     * A new array on every call, so a pad call writing into one cannot change later KCV
     * computations.
     */
    private synchronized byte[] getZeroData() {
        return new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    }

    @Override
    public boolean format() {
        Logger.instance().e(TAG, "Method 'format' is not implemented");

        return true;
    }
}
