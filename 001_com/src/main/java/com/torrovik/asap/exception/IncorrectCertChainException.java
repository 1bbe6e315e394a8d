/*
 * Checked exception extending ASAPException, built with or without a message.
 */
package com.torrovik.asap.exception;

public class IncorrectCertChainException extends ASAPException {
    public IncorrectCertChainException() {}
    public IncorrectCertChainException(String message) { super(message); }
}
