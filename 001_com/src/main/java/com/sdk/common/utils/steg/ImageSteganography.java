package com.sdk.common.utils.steg;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Holder of the image that carries the generic key hidden in its pixels. The image is not part of
 * this project and nothing here decodes hidden data: update() stops with an error, and the
 * onboarding step that needs the key stops there.
 */
public class ImageSteganography {

    private Bitmap image;
    private boolean decoded;

    public void update(Context context) {
        throw new IllegalStateException("The image that carries the generic key is not part of this project");
    }

    public Bitmap getImage() {
        return image;
    }

    public void setDecoded(boolean decoded) {
        this.decoded = decoded;
    }

    public static byte[] decryptMessage(String message) {
        throw new UnsupportedOperationException("Hidden data is not decoded in this project");
    }
}
