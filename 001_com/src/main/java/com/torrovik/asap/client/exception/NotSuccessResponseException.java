/*
 * Checked exception type extending ASAPException, built with no arguments or with a message
 * string.
 */
package com.torrovik.asap.client.exception;

import com.torrovik.asap.exception.ASAPException;

public class NotSuccessResponseException extends ASAPException {
    public NotSuccessResponseException(){}
    public NotSuccessResponseException(String message){ super(message); }
}
