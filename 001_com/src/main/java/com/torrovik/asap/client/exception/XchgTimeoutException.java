/*
 * Subtype of XchgException that can only be built with a message.
 */
package com.torrovik.asap.client.exception;

public class XchgTimeoutException extends XchgException {
    public XchgTimeoutException(String message) {
        super(message);
    }
}
