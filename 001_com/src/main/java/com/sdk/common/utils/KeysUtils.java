/*
 * Overwrites three values held by the terminal's crypto device with one new 16-byte array and logs
 * any failure.
 */
package com.sdk.common.utils;

import android.content.Context;
import android.util.Log;

import android.os.Handler;
import android.os.Looper;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;

public class KeysUtils {
    private static final String TAG = KeysUtils.class.getCanonicalName();

    /**
     * A failure in saveKLK does not stop the other two saves. If saveMMAC throws, saveMPIN is
     * skipped. The error dialog is posted to the main looper, so this method can be called from a
     * background thread.
     */
    public static void clearKeys(final Context context) {
        byte[] klk = new byte[16];
        try {
            AbstractTerminal.getInstance().getCryptoDevice().saveKLK(klk);
        } catch (SaveKLKException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
        try {
            AbstractTerminal.getInstance().getCryptoDevice().saveMMAC(klk);
            AbstractTerminal.getInstance().getCryptoDevice().saveMPIN(klk);

        } catch (CryptoDeviceException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            try {
                new Handler(Looper.getMainLooper()).post(() -> AlertUtils.errorCryptoDevice(context, e).show());
            } catch (Throwable throwable) {
                Logger.instance().e(TAG, Log.getStackTraceString(throwable));
            }
        }
    }
}
