package com.torrovik.cardterminal.hal.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode without padding. The key size (128, 192 or 256 bits) follows the key given.
 */
public class AES {

    public AES(int keySize) {
    }

    /**
     * Encrypts the first len bytes of data (a multiple of 16). outLen is not written back: the
     * result's length is that of the input.
     */
    public byte[] encryptECB(byte[] data, int len, byte[] key, Integer outLen) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data, 0, len);
    }
}
