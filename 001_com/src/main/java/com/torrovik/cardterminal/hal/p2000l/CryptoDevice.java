/*
 * Adapts a PinpadBinder to PinPadCryptoDevice, delegating key loading, triple-DES, MAC, key
 * clearing and online PIN entry to the pin pad. Integer status results are turned into booleans,
 * with 0 meaning success.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.content.Context;

import com.torrovik.cardterminal.hal.PinPadCryptoDevice;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.Preferences;
import com.torrovik.utils.logger.Logger;
import com.basewin.services.PinpadBinder;

/**
 * Keys live in the terminal's PIN pad; PIN entry blocks until the block is entered or cancelled.
 */
public class CryptoDevice extends PinPadCryptoDevice {

    private static final String TAG = CryptoDevice.class.getCanonicalName();

    private final PinpadBinder pinpad;

    public CryptoDevice(PinpadBinder pinpad, Preferences preferences, Context context) throws CryptoDeviceException {
        super(preferences, context);
        // A missing binder fails at construction with CANT_OPEN_PIN_PAD, so every later method can
        // rely on pinpad being set.
        if (pinpad == null) throw new CryptoDeviceException(CryptoDeviceErrors.CANT_OPEN_PIN_PAD);
        this.pinpad = pinpad;
    }

    @Override
    protected boolean loadKey(int keyIdx, int underIdx, byte[] key) {
        // A negative underIdx loads a main key; otherwise the key is loaded as a work key under
        // that index. For example, underIdx -1 loads main key keyIdx, and underIdx 2 loads work
        // key keyIdx under main key 2.
        return 0 == (underIdx < 0 ? pinpad.loadMainKey(keyIdx, key) : pinpad.loadWorkKey(underIdx, keyIdx, key));
    }

    @Override
    protected byte[] tdes(int keyIdx, boolean encrypt, byte[] data) {
        return pinpad.des(keyIdx, encrypt, data);
    }

    @Override
    protected byte[] mac(int keyIdx, byte[] data) {
        return pinpad.mac(keyIdx, data);
    }

    @Override
    protected void startPinInput(int keyIdx, String pan) {
        Logger.instance().i(TAG, "Online PIN entry");
        // The call blocks until the PIN is entered or entry ends. A null block triggers cancel(),
        // and that null block is then passed to pinConfirmed.
        byte[] block = pinpad.inputOnlinePin(keyIdx, pan);
        if (block == null) cancel();
        pinConfirmed(block);
    }

    @Override
    protected void stopPinInput() {
        // Stopping is handled by the base class's cancel(), not by a call to the pin pad.
        cancel();
    }

    @Override
    protected boolean clearKeys() {
        return pinpad.clearKeys() == 0;
    }
}
