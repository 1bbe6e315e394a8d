/*
 * Checked exception extending ASAPException, built with or without a message.
 */
package com.torrovik.asap.exception;

public class TimeoutException extends ASAPException {
    public TimeoutException() { }
    public TimeoutException(String message) { super(message); }
}
