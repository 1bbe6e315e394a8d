/*
 * Builds the terminal's key hierarchy and online PIN entry on top of six vendor hooks. Keys go
 * into fixed slots through loadKey, and data, log and symmetric encryption, as well as KCVs, go
 * through tdes. MACs go through mac, and PIN entry through startPinInput and stopPinInput. A
 * wrapped key is unwrapped by the key in its parent slot, so the parent must be saved first. PIN
 * results arrive asynchronously: the vendor listener calls pinConfirmed, cancel or pinFailed,
 * which set volatile fields that onlinePinEntered polls.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.os.RemoteException;
import android.view.View;

import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.Preferences;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Crypto device of a terminal's PIN pad: KLK and the temporary key in clear, MMAC and MPIN under
 * the KLK, SMAC, log key and DK under the MMAC, SPIN under the MPIN. MAC is ANSI X9.19 with the
 * SMAC, data is 3DES-encrypted with the DK. Subclasses give the vendor's key slot calls.
 */
public abstract class PinPadCryptoDevice extends AbstractCryptoDevice {

    /**
     * getClass gives the concrete subclass, so log lines carry, for example, the CryptoDevice
     * name.
     */
    private final String tag = getClass().getCanonicalName();

    /**
     * Fixed slot numbers in the vendor key store, one per key kind; the save and KCV methods for a
     * kind always use the same slot.
     */
    private static final int KLK_KEY_IDX = 0;
    private static final int MPIN_KEY_IDX = 1;
    private static final int MMAC_KEY_IDX = 2;
    private static final int TEMP_KEY_IDX = 3;
    private static final int SMAC_KEY_IDX = 4;
    private static final int LOG_KEY_IDX = 5;
    private static final int DK_KEY_IDX = 6;
    private static final int SPIN_KEY_IDX = 7;
    private static final int SYMMETRIC_KEY_IDX = 8;

    /**
     * Status values onlinePinEntered returns instead of 0 when no PIN block is ready yet.
     */
    private static final int PIN_CANCELLED = 0x2b00;
    private static final int PIN_ERROR = -1;
    private static final int PIN_WAITING = 5;

    private final Preferences preferences;
    private final Context context;
    private RemoteKeyLoading remoteKeyLoading;

    /**
     * These fields are written from the vendor's callback thread and read by the polling caller,
     * and volatile makes each write visible without locking.
     */
    private volatile byte[] pinBlock;
    private volatile boolean pinCancelled;
    private volatile boolean pinError;

    protected PinPadCryptoDevice(Preferences preferences, Context context) {
        this.preferences = preferences;
        this.context = context;
    }

    /** Loads a key in clear ({@code underIdx < 0}) or under the key in slot {@code underIdx}. */
    protected abstract boolean loadKey(int keyIdx, int underIdx, byte[] key) throws RemoteException;

    /** 3DES with the key in the slot; null on failure. */
    protected abstract byte[] tdes(int keyIdx, boolean encrypt, byte[] data) throws RemoteException;

    /** MAC with the key in the slot; null on failure. */
    protected abstract byte[] mac(int keyIdx, byte[] data) throws RemoteException;

    /** Starts PIN entry with the key in the slot, reporting through {@link #pinConfirmed}, {@link #cancel}, {@link #pinFailed}. */
    protected abstract void startPinInput(int keyIdx, String pan) throws RemoteException;

    protected abstract void stopPinInput() throws RemoteException;

    protected abstract boolean clearKeys() throws RemoteException;

    protected void pinConfirmed(byte[] block) {
        this.pinBlock = block;
    }

    protected void pinFailed() {
        pinError = true;
    }

    /**
     * A RemoteException is logged and turned into false, so callers only have to handle the
     * boolean.
     */
    private boolean load(int keyIdx, int underIdx, byte[] key) {
        try {
            return loadKey(keyIdx, underIdx, key);
        } catch (RemoteException e) {
            Logger.instance().e(tag, "load key " + keyIdx + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Unlike load, this swallows the RemoteException without logging; callers see only null.
     */
    private byte[] des(int keyIdx, boolean encrypt, byte[] data) {
        try {
            return tdes(keyIdx, encrypt, data);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * KCV: encrypts 8 zero bytes with the slot's key and keeps the first 3 bytes, which hex turns
     * into 6 characters. A failed encryption gives null.
     */
    private byte[] kcv(int keyIdx) {
        byte[] enc = des(keyIdx, true, new byte[8]);
        return enc == null ? null : Arrays.copyOf(enc, 3);
    }

    /**
     * Null passes through, so every Kcv string getter returns null when its KCV cannot be
     * computed.
     */
    private static String hex(byte[] data) {
        return data == null ? null : ByteUtils.bytesToHexString(data);
    }

    /**
     * Turns a false from load into a CryptoDeviceException carrying the error given for that key
     * kind.
     */
    private void save(int keyIdx, int underIdx, byte[] key, CryptoDeviceErrors error) throws CryptoDeviceException {
        if (!load(keyIdx, underIdx, key)) throw new CryptoDeviceException(error);
    }

    /**
     * Ignored: PIN results come only through the listener hooks, so no callback and no custom
     * buttons are kept.
     */
    @Override
    public void setPinPadCallback(PinPadCallback pinPadCallback) {
    }

    @Override
    public void setPinPadUIButtons(HashMap<String, View> uiButtonsMap) {
    }

    @Override
    public void setRKL(RemoteKeyLoading rkl) {
        this.remoteKeyLoading = rkl;
    }

    @Override
    public RemoteKeyLoading getRKL() {
        return remoteKeyLoading;
    }

    /**
     * No custom PIN screen; always 0.
     */
    @Override
    public int getPinScreenId() {
        return 0;
    }

    @Override
    public void saveTempKey(byte[] data) throws CryptoDeviceException {
        save(TEMP_KEY_IDX, -1, data, CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
    }

    @Override
    public byte[] getTempKeyKcv() {
        return kcv(TEMP_KEY_IDX);
    }

    @Override
    public String getTempKeyKcvStr() {
        return hex(getTempKeyKcv());
    }

    @Override
    public void saveKLK(byte[] data) throws SaveKLKException {
        // Unlike the other save methods, a KLK failure throws SaveKLKException instead of
        // CryptoDeviceException.
        if (!load(KLK_KEY_IDX, -1, data)) throw new SaveKLKException();
    }

    @Override
    public byte[] getKLKKcv() {
        return kcv(KLK_KEY_IDX);
    }

    @Override
    public String getKLKKcvStr() {
        return hex(getKLKKcv());
    }

    @Override
    public void saveMMAC(byte[] data) throws CryptoDeviceException {
        save(MMAC_KEY_IDX, KLK_KEY_IDX, data, CryptoDeviceErrors.NOT_LOADED_MMAC);
    }

    @Override
    public byte[] getMMACKcv() {
        return kcv(MMAC_KEY_IDX);
    }

    @Override
    public String getMMACKcvStr() {
        return hex(getMMACKcv());
    }

    @Override
    public void saveMPIN(byte[] data) throws CryptoDeviceException {
        save(MPIN_KEY_IDX, KLK_KEY_IDX, data, CryptoDeviceErrors.NOT_LOADED_MPIN);
    }

    @Override
    public byte[] getMPINKcv() {
        return kcv(MPIN_KEY_IDX);
    }

    @Override
    public String getMPINKcvStr() {
        return hex(getMPINKcv());
    }

    @Override
    public void saveSMAC(byte[] data) throws CryptoDeviceException {
        save(SMAC_KEY_IDX, MMAC_KEY_IDX, data, CryptoDeviceErrors.NOT_LOADED_SMAC);
    }

    @Override
    public byte[] getSMACKcv() {
        return kcv(SMAC_KEY_IDX);
    }

    @Override
    public String getSMACKcvStr() {
        return hex(getSMACKcv());
    }

    @Override
    public void saveLog(byte[] data) throws CryptoDeviceException {
        save(LOG_KEY_IDX, MMAC_KEY_IDX, data, CryptoDeviceErrors.NOT_LOADED_LOG_KEY);
    }

    @Override
    public byte[] getLogKcv() {
        return kcv(LOG_KEY_IDX);
    }

    @Override
    public String getLogKcvStr() {
        return hex(getLogKcv());
    }

    @Override
    public byte[] encryptLogData(byte[] data) throws CryptoDeviceException {
        // Padding lets any length be encrypted. For example, 13 bytes gain 3 bytes of value 3 to
        // make 16, and exactly 8 bytes gain a full block of eight 8s.
        byte[] enc = des(LOG_KEY_IDX, true, pad(data));
        if (enc == null) throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
        return enc;
    }

    @Override
    public byte[] decryptLogData(byte[] data) throws CryptoDeviceException {
        // If tdes fails, unpad gets null and returns null; a last byte outside 1..8 also gives
        // null. Both cases throw CANNOT_DECRYPT_DATA.
        byte[] dec = unpad(des(LOG_KEY_IDX, false, data));
        if (dec == null) throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
        return dec;
    }

    /**
     * DUKPT is off here (see isEnableDUKPT), so the KSN methods do nothing and return an empty
     * array or null.
     */
    @Override
    public void increaseKSN() {
    }

    @Override
    public byte[] getKSN() {
        return new byte[0];
    }

    @Override
    public String getKSNStr() {
        return null;
    }

    @Override
    public void saveDK(byte[] data) throws CryptoDeviceException {
        save(DK_KEY_IDX, MMAC_KEY_IDX, data, CryptoDeviceErrors.NOT_LOADED_DK);
    }

    @Override
    public void saveSPIN(byte[] data) throws CryptoDeviceException {
        save(SPIN_KEY_IDX, MPIN_KEY_IDX, data, CryptoDeviceErrors.NOT_LOADED_SPIN);
    }

    @Override
    public byte[] calcMAC(byte[] data) throws CryptoDeviceException {
        byte[] mac = null;
        try {
            mac = mac(SMAC_KEY_IDX, data);
        } catch (RemoteException e) {
            Logger.instance().e(tag, "calcMAC: " + e.getMessage());
        }
        if (mac == null) throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        return mac;
    }

    @Override
    public String calcMACStr(byte[] data) throws CryptoDeviceException {
        return hex(calcMAC(data));
    }

    @Override
    public byte[] encryptData(byte[] data) throws CryptoDeviceException {
        // Unlike the log and symmetric paths, no padding is added here and none is removed on
        // decrypt, so the data goes to the vendor call unchanged.
        byte[] enc = des(DK_KEY_IDX, true, data);
        if (enc == null) throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
        return enc;
    }

    @Override
    public byte[] decryptData(byte[] data) throws CryptoDeviceException {
        byte[] dec = des(DK_KEY_IDX, false, data);
        if (dec == null) throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
        return dec;
    }

    @Override
    public void saveSymmetricKey(byte[] data) throws CryptoDeviceException {
        save(SYMMETRIC_KEY_IDX, -1, data, CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY);
    }

    @Override
    public byte[] encryptDataBySymmetricKey(byte[] data) throws CryptoDeviceException {
        byte[] enc = des(SYMMETRIC_KEY_IDX, true, pad(data));
        if (enc == null) throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA);
        return enc;
    }

    @Override
    public byte[] decryptDataBySymmetricKey(byte[] data) {
        // Returns null instead of throwing on failure, unlike decryptLogData.
        return unpad(des(SYMMETRIC_KEY_IDX, false, data));
    }

    @Override
    public byte[] decryptDataBySymmetricKeyFromLocalArea(byte[] data) {
        // Same key and path as decryptDataBySymmetricKey.
        return decryptDataBySymmetricKey(data);
    }

    @Override
    public int startOnlinePinEntry(String pan, byte[] pinBlock) throws CryptoDeviceException {
        // The bytes passed in are loaded as the SPIN key under the MPIN; a failure throws
        // NOT_LOADED_SPIN before any entry starts.
        saveSPIN(pinBlock);
        // Clears the field, not the parameter. The three results are reset before the pad starts,
        // so a result left from an earlier entry is not read, and an early callback from this
        // entry is not wiped out.
        this.pinBlock = null;
        pinCancelled = false;
        pinError = false;
        try {
            startPinInput(SPIN_KEY_IDX, pan);
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.INPUT_ONLINE_PIN);
        }
        // Returns 0 at once; the result is read later through onlinePinEntered.
        return 0;
    }

    @Override
    public int onlinePinEntered(byte[] decryptedPinBlock) {
        // The volatile field is read once, so the null check and the copy use the same array even
        // if a callback replaces it.
        byte[] block = pinBlock;
        if (block != null && decryptedPinBlock != null) {
            // Copies only as many bytes as both arrays hold. For example, an 8-byte block into a
            // 16-byte buffer fills the first 8.
            System.arraycopy(block, 0, decryptedPinBlock, 0, Math.min(block.length, decryptedPinBlock.length));
            return 0;
        }
        // A ready block wins over everything. Without one, cancelled is checked before error, and
        // otherwise the entry is still waiting. A null output buffer also falls through to these
        // codes.
        return pinCancelled ? PIN_CANCELLED : pinError ? PIN_ERROR : PIN_WAITING;
    }

    @Override
    public void stopOnlinePinEntry() throws CryptoDeviceException {
        try {
            stopPinInput();
        } catch (RemoteException e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.INPUT_ONLINE_PIN);
        }
    }

    @Override
    public void cancel() {
        // Only sets the flag, which the vendor listener also uses on cancel; it does not stop the
        // pad, which stopOnlinePinEntry does.
        pinCancelled = true;
    }

    @Override
    public boolean isEnableDUKPT() {
        return false;
    }

    /**
     * Does nothing, since DUKPT is not enabled on this device.
     */
    @Override
    public void saveTIK(byte[] parKey, byte[] parKSN, byte[] parKCV) {
    }

    @Override
    public boolean format() {
        try {
            // Clears keys through the vendor hook; a RemoteException reports false, as a failed
            // clear does.
            return clearKeys();
        } catch (RemoteException e) {
            return false;
        }
    }
}
