/*
 * Adapts an AidlPinpad to PinPadCryptoDevice by delegating key loading, triple-DES, MAC, key
 * clearing and PIN entry to the remote pin pad. Any RemoteException propagates to the base class.
 * PIN entry is asynchronous, and its listener reports the result through the base class's
 * callbacks.
 */
package com.torrovik.cardterminal.hal.t1;

import android.content.Context;
import android.os.RemoteException;

import com.torrovik.cardterminal.hal.PinPadCryptoDevice;
import com.torrovik.common.Preferences;
import com.topwise.cloudpos.aidl.pinpad.AidlPinpad;
import com.topwise.cloudpos.aidl.pinpad.GetPinListener;

/**
 * Keys live in the terminal's PIN pad.
 */
public class CryptoDevice extends PinPadCryptoDevice {

    private final AidlPinpad pinpad;

    public CryptoDevice(AidlPinpad pinpad, Preferences preferences, Context context) {
        super(preferences, context);
        this.pinpad = pinpad;
    }

    @Override
    protected boolean loadKey(int keyIdx, int underIdx, byte[] key) throws RemoteException {
        // A negative underIdx loads a main key; otherwise a work key is loaded under main key
        // underIdx. The pin pad's boolean result is returned as is.
        return underIdx < 0 ? pinpad.loadMainkey(keyIdx, key) : pinpad.loadWorkKey(underIdx, keyIdx, key);
    }

    @Override
    protected byte[] tdes(int keyIdx, boolean encrypt, byte[] data) throws RemoteException {
        return pinpad.encryptByTdk(keyIdx, encrypt, data);
    }

    @Override
    protected byte[] mac(int keyIdx, byte[] data) throws RemoteException {
        return pinpad.getMac(keyIdx, data);
    }

    @Override
    protected void startPinInput(int keyIdx, String pan) throws RemoteException {
        // getPin returns at once; the result arrives through the listener. A confirmed block goes
        // to pinConfirmed, the cancel key to cancel(), and any error to pinFailed with the error
        // code discarded.
        pinpad.getPin(keyIdx, pan, new GetPinListener.Stub() {
            @Override
            public void onConfirmInput(byte[] block) {
                pinConfirmed(block);
            }

            @Override
            public void onCancelKeyPress() {
                cancel();
            }

            @Override
            public void onError(int errorCode) {
                pinFailed();
            }
        });
    }

    @Override
    protected void stopPinInput() throws RemoteException {
        // Asks the pin pad to end the pending getPin; any listener callback that follows still
        // reaches the base class.
        pinpad.stopGetPin();
    }

    @Override
    protected boolean clearKeys() throws RemoteException {
        // Returns the pin pad's own success flag.
        return pinpad.clearKeys();
    }
}
