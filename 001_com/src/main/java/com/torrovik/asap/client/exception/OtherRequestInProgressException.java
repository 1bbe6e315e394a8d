/*
 * Checked exception type extending ASAPException, built either with no arguments or with a message
 * string.
 */
package com.torrovik.asap.client.exception;

import com.torrovik.asap.exception.ASAPException;

public class OtherRequestInProgressException extends ASAPException {
    public OtherRequestInProgressException(){}
    public OtherRequestInProgressException(String message){
        super(message);
    }
}
