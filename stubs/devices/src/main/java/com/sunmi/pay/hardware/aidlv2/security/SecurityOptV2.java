// Stand-in: SUNMI key memory over SoftPed (slots 200+); 0 means success.
package com.sunmi.pay.hardware.aidlv2.security;

import android.os.RemoteException;

import com.sdk.stubs.devices.SoftPed;

public class SecurityOptV2 {
    private static final int BASE = 200;

    public int savePlaintextKey(int keyIndex, byte[] key) throws RemoteException {
        SoftPed.load(BASE + keyIndex, key);
        return 0;
    }

    public int saveCiphertextKey(int keyIndex, byte[] key, int encryptIndex) throws RemoteException {
        return SoftPed.loadEncrypted(BASE + keyIndex, BASE + encryptIndex, key) ? 0 : -1;
    }

    public int dataEncrypt(int keyIndex, byte[] data, byte[] out) throws RemoteException {
        return copy(SoftPed.des(BASE + keyIndex, true, data), out);
    }

    public int dataDecrypt(int keyIndex, byte[] data, byte[] out) throws RemoteException {
        return copy(SoftPed.des(BASE + keyIndex, false, data), out);
    }

    public int calcMac(int keyIndex, byte[] data, byte[] out) throws RemoteException {
        return copy(SoftPed.mac(BASE + keyIndex, data), out);
    }

    public int deleteAllKeys() throws RemoteException {
        SoftPed.clear();
        return 0;
    }

    private static int copy(byte[] result, byte[] out) {
        if (result == null || result.length > out.length) return -1;
        System.arraycopy(result, 0, out, 0, result.length);
        return 0;
    }
}
