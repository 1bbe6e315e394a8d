/*
 * Checked exception extending ASAPException, built with or without a message.
 */
package com.torrovik.asap.exception;

public class EncryptException extends ASAPException {
    public EncryptException(){}
    public EncryptException(String message) { super(message);}
}
