package com.torrovik.cardterminal.hal.util;

import java.security.GeneralSecurityException;
import java.util.Random;

/**
 * AES over data kept in a HidingArray; the plain copy of the data is overwritten with random bytes
 * once it is encrypted.
 */
public class HidingAES {

    private final AES aes;
    private final Random rnd;

    public HidingAES(int keySize, Random rnd) {
        this.aes = new AES(keySize);
        this.rnd = rnd;
    }

    public byte[] encryptECB(HidingArray<Byte> data, int len, byte[] key, Integer outLen) throws GeneralSecurityException {
        byte[] plain = new byte[len];
        for (int i = 0; i < len; i++) {
            plain[i] = data.get(i);
        }
        try {
            return aes.encryptECB(plain, len, key, outLen);
        } finally {
            rnd.nextBytes(plain);
        }
    }
}
