/*
 * Loads the "native5" library when the class is first initialised and forwards getBytes and
 * writeByte to its two native methods.
 */
package com.torrovik.common;

/**
 * Class to work with native library
 */
public class NativeBridge {
    static {
        System.loadLibrary("native5");
    }

    public byte[] getBytes() {
        return b();
    }

    private native byte[] b();
    public void writeByte(int number, byte byteValue) {
        c(number, byteValue);
    }
    private native void c(int number, byte byteValue);
}
