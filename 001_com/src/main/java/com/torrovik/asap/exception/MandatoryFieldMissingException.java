/*
 * Checked exception extending ASAPException, built with or without a message string.
 */
package com.torrovik.asap.exception;

public class MandatoryFieldMissingException extends ASAPException {
    public MandatoryFieldMissingException() { }
    public MandatoryFieldMissingException(String message) {
        super(message);
    }
}
