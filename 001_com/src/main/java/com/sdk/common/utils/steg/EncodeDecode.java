package com.sdk.common.utils.steg;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Reader of the message hidden in the image pieces. The hidden data is not part of this project
 * and is not decoded here.
 */
class EncodeDecode {

    static String decodeMessage(List<Bitmap> encodedImages) {
        throw new UnsupportedOperationException("Hidden data is not decoded in this project");
    }
}
