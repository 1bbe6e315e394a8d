/*
 * Loads the native3 library on class initialization; isReady and release delegate to its native
 * methods.
 */
package com.torrovik.emulator.hal;

public class NativeHal {
    static{
        System.loadLibrary("native3");
    }

    public native boolean b();

    private native void c();

    public boolean isReady(){
        return b();
    }
    public void release(){
        c();
    }
}
