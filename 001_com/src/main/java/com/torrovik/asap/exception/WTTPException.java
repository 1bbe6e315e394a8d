/*
 * Checked exception extending ASAPException that can only be built with a message.
 */
package com.torrovik.asap.exception;

public class WTTPException extends ASAPException {
    public WTTPException(String message) {
        super(message);
    }
}
