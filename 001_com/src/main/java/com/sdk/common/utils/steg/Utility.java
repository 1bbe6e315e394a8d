package com.sdk.common.utils.steg;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Helpers of the steganography decoding. The hidden data is not part of this project and is not
 * decoded here.
 */
class Utility {

    static List<Bitmap> splitImage(Bitmap bitmap) {
        throw new UnsupportedOperationException("Hidden data is not decoded in this project");
    }

    static boolean isStringEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
