/*
 * Checked exception whose message is just the given error code.
 */
package com.torrovik.cardterminal.hal.exception.camera;

public class CameraNotFoundException extends Exception {
    public CameraNotFoundException(String errorCode) {
        super(errorCode);
    }
}
