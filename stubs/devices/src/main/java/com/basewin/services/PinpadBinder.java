// Stand-in: Basewin PIN pad over SoftPed (slots 300+); 0 means success.
package com.basewin.services;

import com.sdk.stubs.devices.SoftPed;

public class PinpadBinder {
    private static final int BASE = 300;

    public int loadMainKey(int keyId, byte[] key) {
        SoftPed.load(BASE + keyId, key);
        return 0;
    }

    public int loadWorkKey(int mainKeyId, int keyId, byte[] encryptedKey) {
        return SoftPed.loadEncrypted(BASE + keyId, BASE + mainKeyId, encryptedKey) ? 0 : -1;
    }

    public byte[] des(int keyId, boolean encrypt, byte[] data) {
        return SoftPed.des(BASE + keyId, encrypt, data);
    }

    public byte[] mac(int keyId, byte[] data) {
        return SoftPed.mac(BASE + keyId, data);
    }

    /** PIN block of the PIN typed on the pad, or null if the customer cancelled. */
    public byte[] inputOnlinePin(int keyId, String pan) {
        return SoftPed.pinBlock(BASE + keyId, pan);
    }

    public int clearKeys() {
        SoftPed.clear();
        return 0;
    }
}
