/*
 * Exception carrying any ErrorCode and no message, passed on to BaseCodeException.
 */
package com.sdk.common.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class MacException extends BaseCodeException {

    public MacException(ErrorCode code) {
        super(code);
    }
}
