/*
 * Turns a Base64 string into a Bitmap. It returns null for null input, undecodable Base64, empty
 * bytes, or bytes that BitmapFactory cannot decode.
 */
package com.torrovik.cardterminal.hal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.torrovik.utils.logger.Logger;

public class BitmapUtils {


    private static final String TAG = BitmapUtils.class.getCanonicalName();

    public static Bitmap initFromBase64(String base64String) {
        if (base64String == null) {
            return null;
        }

        byte[] decodedBytes = null;
        try {
            // Invalid Base64 is logged here and leaves decodedBytes null, which the check below
            // turns into a null result.
            decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
        } catch (Exception ignored) {
            Logger.instance().e(TAG, Log.getStackTraceString(ignored));
        }

        if (decodedBytes == null || decodedBytes.length == 0) {
            return null;
        }

        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
