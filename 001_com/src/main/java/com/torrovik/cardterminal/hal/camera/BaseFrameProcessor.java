package com.torrovik.cardterminal.hal.camera;

/**
 * Receives the preview frames of a camera (e.g. to decode a QR code).
 */
public interface BaseFrameProcessor {

    void onConfigureCamera(int width, int height);

    void onSetPreviewSize();

    void onProgressFrame(byte[] data);
}
