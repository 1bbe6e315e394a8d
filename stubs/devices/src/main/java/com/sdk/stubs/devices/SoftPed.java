// Stand-in: the secure key memory and PIN entry of the terminals' PIN pads (3DES key slots, KCV, X9.19 MAC, ISO-0 PIN block).
package com.sdk.stubs.devices;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SoftPed {

    /** The PIN the customer types on the stand-in PIN pad; null means the entry is cancelled. */
    public static String pin = "1234";

    private static final Map<Integer, byte[]> keys = new HashMap<>();

    private SoftPed() {
    }

    public static synchronized void load(int slot, byte[] clearKey) {
        keys.put(slot, clearKey.clone());
    }

    /** Loads a key that comes encrypted (3DES ECB) under the key in slot 'under'. */
    public static synchronized boolean loadEncrypted(int slot, int under, byte[] encryptedKey) {
        byte[] key = des(under, false, encryptedKey);
        if (key == null) {
            return false;
        }
        keys.put(slot, key);
        return true;
    }

    public static synchronized boolean has(int slot) {
        return keys.containsKey(slot);
    }

    public static synchronized void clear() {
        keys.clear();
    }

    /** 3DES ECB of data (a multiple of 8 bytes) with the key in slot; null without a key. */
    public static synchronized byte[] des(int slot, boolean encrypt, byte[] data) {
        byte[] key = keys.get(slot);
        if (key == null || data.length % 8 != 0) {
            return null;
        }
        return run("DESede/ECB/NoPadding", tripleKey(key), encrypt, data, null);
    }

    public static synchronized byte[] kcv(int slot) {
        byte[] enc = des(slot, true, new byte[8]);
        return enc == null ? null : Arrays.copyOf(enc, 3);
    }

    /** ANSI X9.19: single DES CBC with the left half, last block 3DES; zero padding. */
    public static synchronized byte[] mac(int slot, byte[] data) {
        byte[] key = keys.get(slot);
        if (key == null) {
            return null;
        }
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8 == 0 ? 8 : (data.length + 7) / 8 * 8);
        byte[] cbc = run("DES/CBC/NoPadding", Arrays.copyOf(key, 8), true, padded, new byte[8]);
        byte[] last = Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        last = run("DES/ECB/NoPadding", right, false, last, null);
        return run("DES/ECB/NoPadding", Arrays.copyOf(key, 8), true, last, null);
    }

    /** ISO 9564 format 0 PIN block of the typed PIN, encrypted with the key in slot; null if cancelled. */
    public static synchronized byte[] pinBlock(int slot, String pan) {
        if (pin == null) {
            return null;
        }
        StringBuilder p = new StringBuilder(String.format("%02d", pin.length())).append(pin);
        while (p.length() < 16) p.append('F');
        String digits = pan.length() > 12 ? pan.substring(pan.length() - 13, pan.length() - 1) : pan;
        byte[] a = Hex.toBytes(p.toString());
        byte[] b = Hex.toBytes("0000" + String.format("%12s", digits).replace(' ', '0'));
        for (int i = 0; i < 8; i++) a[i] ^= b[i];
        return des(slot, true, a);
    }

    private static byte[] tripleKey(byte[] key) {
        if (key.length == 8) return concat(key, key, key);
        if (key.length == 16) return concat(key, Arrays.copyOf(key, 8), new byte[0]);
        return key;
    }

    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        byte[] out = Arrays.copyOf(a, a.length + b.length + c.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        System.arraycopy(c, 0, out, a.length + b.length, c.length);
        return out;
    }

    private static byte[] run(String transformation, byte[] key, boolean encrypt, byte[] data, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec spec = new SecretKeySpec(key, transformation.startsWith("DESede") ? "DESede" : "DES");
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (iv != null) cipher.init(mode, spec, new IvParameterSpec(iv));
            else cipher.init(mode, spec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
