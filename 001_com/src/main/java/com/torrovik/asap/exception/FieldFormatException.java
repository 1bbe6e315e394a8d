/*
 * Checked exception extending ASAPException, built with a message, a message and cause, or
 * nothing.
 */
package com.torrovik.asap.exception;

public class FieldFormatException extends ASAPException {
    public FieldFormatException(){}
    public FieldFormatException(String message){ super(message); }
    public FieldFormatException(String message, Throwable th){ super(message, th); }
}
