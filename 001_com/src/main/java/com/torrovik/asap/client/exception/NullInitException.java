/*
 * Checked exception type extending ASAPException, built with or without a message.
 */
package com.torrovik.asap.client.exception;

import com.torrovik.asap.exception.ASAPException;

public class NullInitException extends ASAPException {
    public NullInitException(){}
    public NullInitException(String message){ super(message); }
}
