/*
 * Binds the abstract PIN pad device to the Sunmi payment SDK. Key slots, 3DES and MAC go through
 * SecurityOptV2; PIN entry goes through PinPadOptV2. Each SDK call returns an int where 0 means
 * success, and these overrides turn that into a boolean, an output array or null. PIN pad listener
 * events are passed straight to the base class's pinConfirmed, cancel and pinFailed.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.os.RemoteException;

import com.torrovik.common.Preferences;
import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadListenerV2;
import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadOptV2;
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;

/**
 * Keys live in the terminal's security module, PIN entry goes through its PIN pad.
 */
public class CryptoDevice extends PinPadCryptoDevice {

    private final SecurityOptV2 securityOpt;
    private final PinPadOptV2 pinPadOpt;

    public CryptoDevice(Preferences preferences, Context context, SecurityOptV2 securityOpt, PinPadOptV2 pinPadOpt) {
        super(preferences, context);
        this.securityOpt = securityOpt;
        this.pinPadOpt = pinPadOpt;
    }

    @Override
    protected boolean loadKey(int keyIdx, int underIdx, byte[] key) throws RemoteException {
        // A negative parent slot means store in clear; otherwise the SDK unwraps the key with the
        // key in underIdx.
        return 0 == (underIdx < 0 ? securityOpt.savePlaintextKey(keyIdx, key) : securityOpt.saveCiphertextKey(keyIdx, key, underIdx));
    }

    @Override
    protected byte[] tdes(int keyIdx, boolean encrypt, byte[] data) throws RemoteException {
        // The output buffer is the same length as the input, so no padding is added here; callers
        // pad when they need to.
        byte[] out = new byte[data.length];
        int result = encrypt ? securityOpt.dataEncrypt(keyIdx, data, out) : securityOpt.dataDecrypt(keyIdx, data, out);
        return result == 0 ? out : null;
    }

    @Override
    protected byte[] mac(int keyIdx, byte[] data) throws RemoteException {
        // The MAC buffer is fixed at 8 bytes.
        byte[] out = new byte[8];
        return securityOpt.calcMac(keyIdx, data, out) == 0 ? out : null;
    }

    @Override
    protected void startPinInput(int keyIdx, String pan) throws RemoteException {
        // The listener runs on an SDK callback thread, which is why the base class keeps the PIN
        // results in volatile fields.
        pinPadOpt.initPinPad(keyIdx, pan, new PinPadListenerV2.Stub() {
            @Override
            public void onConfirm(byte[] block) {
                pinConfirmed(block);
            }

            @Override
            public void onCancel() {
                cancel();
            }

            @Override
            public void onError(int errorCode) {
                // The error code is dropped; onlinePinEntered only reports a generic PIN error.
                pinFailed();
            }
        });
    }

    @Override
    protected void stopPinInput() throws RemoteException {
        pinPadOpt.cancelInputPin();
    }

    @Override
    protected boolean clearKeys() throws RemoteException {
        // Removes every key in the security module, not only the slots listed in the base class.
        return securityOpt.deleteAllKeys() == 0;
    }
}
