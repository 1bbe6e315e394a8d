// Stand-in: Topwise PIN pad over the SoftPed key memory (slots 100+ so terminals don't share keys).
package com.topwise.cloudpos.aidl.pinpad;

import android.os.RemoteException;

import com.sdk.stubs.devices.SoftPed;

public class AidlPinpad {
    private static final int BASE = 100;

    public boolean loadMainkey(int keyId, byte[] key) throws RemoteException {
        SoftPed.load(BASE + keyId, key);
        return true;
    }

    public boolean loadWorkKey(int mainKeyId, int keyId, byte[] encryptedKey) throws RemoteException {
        return SoftPed.loadEncrypted(BASE + keyId, BASE + mainKeyId, encryptedKey);
    }

    public byte[] encryptByTdk(int keyId, boolean encrypt, byte[] data) throws RemoteException {
        return SoftPed.des(BASE + keyId, encrypt, data);
    }

    public byte[] getMac(int keyId, byte[] data) throws RemoteException {
        return SoftPed.mac(BASE + keyId, data);
    }

    /**
     * This stub answers at once without any PIN entry, where the Topwise pad waits for keys typed
     * by the cardholder.
     */
    public void getPin(int keyId, String pan, GetPinListener listener) throws RemoteException {
        byte[] block = SoftPed.pinBlock(BASE + keyId, pan);
        if (block != null) listener.onConfirmInput(block);
        else listener.onCancelKeyPress();
    }

    public boolean stopGetPin() throws RemoteException {
        return true;
    }

    public boolean clearKeys() throws RemoteException {
        SoftPed.clear();
        return true;
    }
}
