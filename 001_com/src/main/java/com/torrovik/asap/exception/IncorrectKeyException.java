/*
 * Checked exception extending ASAPException, built with or without a message.
 */
package com.torrovik.asap.exception;

public class IncorrectKeyException extends ASAPException {
    public IncorrectKeyException(){}
    public IncorrectKeyException(String message) { super(message); }
}
