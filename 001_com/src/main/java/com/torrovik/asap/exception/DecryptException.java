/*
 * Checked exception extending ASAPException, built with or without a message.
 */
package com.torrovik.asap.exception;

public class DecryptException extends ASAPException {
    public DecryptException(){}
    public DecryptException(String message) { super(message); }
}
