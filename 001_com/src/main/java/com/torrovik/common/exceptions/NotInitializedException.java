/*
 * Exception built with NetworkErrors.NOT_INITIALIZED, number 15 in that enum.
 */
package com.torrovik.common.exceptions;

import com.torrovik.common.BaseCodeException;

public class NotInitializedException extends BaseCodeException {

    public NotInitializedException() {
        super(NetworkErrors.NOT_INITIALIZED);
    }
}
