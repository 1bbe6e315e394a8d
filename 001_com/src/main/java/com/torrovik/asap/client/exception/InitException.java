/*
 * Checked exception type extending ASAPException, built with or without a message.
 */
package com.torrovik.asap.client.exception;

import com.torrovik.asap.exception.ASAPException;

public class InitException extends ASAPException {
    public InitException(){}
    public InitException(String message){ super(message); }
}
