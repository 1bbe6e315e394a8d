/*
 * Passes requests, file downloads and a reset straight to private native methods of the native5
 * library, which is loaded once when the class initializes, and returns their results unchanged.
 * One static lock, shared by all instances, makes sendRequest, downloadToFile and reset run one at
 * a time across the process.
 */
package com.sdk.common.services.aria;

import android.content.Context;

public class NativeBridge {

    static private Object lock = new Object();

    static {
        System.loadLibrary("native5");
    }

    public RemoteResult sendRequest(String url, String filePath, String postData, int waitForResponce, Context context) {
        synchronized (lock) {
            return c(url, filePath, postData, waitForResponce, context);
        }
    }

    public boolean downloadToFile(String url, String urlPath, String filePath, int waitForResponce, Context context) {
        synchronized (lock) {
            return d(url, urlPath, filePath, waitForResponce, context);
        }
    }

    public void reset() {
        synchronized (lock) {
            e();
        }
    }

    /**
     * Unlike the other public methods, this one calls its native method without taking the lock.
     */
    public void writeValue(int key, byte value) {
        g(key, value);
    }

    private native void g(int key, byte value);

    private native RemoteResult c(String url, String filePath, String postData, int waitForResponce, Context context);

    private native boolean d(String url, String urlPath, String filePath, int waitForResponce, Context context);

    private native void e();
}
