package com.torrovik.cardterminal.hal;

import java.util.Arrays;

/**
 * Base of the hardware crypto devices: keeps the custom keyboard flag and pads data for the
 * block ciphers of the PIN pads (PKCS#5, 8-byte blocks).
 */
public abstract class AbstractCryptoDevice implements BaseCryptoDevice {

    private boolean customKeyboard;

    @Override
    public boolean isCustomKeyboard() {
        return customKeyboard;
    }

    @Override
    public void setIsCustomKeyboard(boolean isCustomKeyboard) {
        this.customKeyboard = isCustomKeyboard;
    }

    protected static byte[] pad(byte[] data) {
        int n = 8 - data.length % 8;
        byte[] out = Arrays.copyOf(data, data.length + n);
        Arrays.fill(out, data.length, out.length, (byte) n);
        return out;
    }

    protected static byte[] unpad(byte[] data) {
        if (data == null || data.length == 0) return null;
        int n = data[data.length - 1];
        return (n < 1 || n > 8 || n > data.length) ? null : Arrays.copyOf(data, data.length - n);
    }
}
