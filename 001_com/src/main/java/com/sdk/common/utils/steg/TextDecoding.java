/*
 * Recovers a hidden message from an image: the bitmap is split into pieces, the text is decoded
 * from them and decrypted to bytes, and the pieces are recycled before the bytes are returned.
 */
package com.sdk.common.utils.steg;

import android.graphics.Bitmap;

import java.util.List;

public class TextDecoding {

    private final ImageSteganography result = new ImageSteganography();

    /**
     * Executes the text decrypting operation and returns the
     * decrypted message bytes.
     */
    public byte[] execute(ImageSteganography imageSteganography) {
        Bitmap bitmap = imageSteganography.getImage();

        // decode and return secret message
        List <Bitmap> srcEncodedList = Utility.splitImage(bitmap);
        String decoded_message = EncodeDecode.decodeMessage(srcEncodedList);
        if (!Utility.isStringEmpty(decoded_message)) {
            this.result.setDecoded(true);
        }
        byte[] result = ImageSteganography.decryptMessage(decoded_message);
        // The pieces are released only after decryption, since nothing reads them afterwards.
        for (Bitmap bitmapItem : srcEncodedList) {
            bitmapItem.recycle();
        }
        System.gc();
        return result;
    }
}
