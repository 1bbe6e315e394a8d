/*
 * Checked exception whose message is the error code string passed in.
 */
package com.torrovik.cardterminal.hal.exception.camera;

public class OpenCameraFailException extends Exception {
    public OpenCameraFailException(String errorCode) {
        super(errorCode);
    }
}
