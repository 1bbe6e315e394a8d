package com.sdk.common.exception;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class NetworkException extends BaseCodeException {

    public NetworkException(ErrorCode code) {
        super(code);
    }

    /**
     * @param message for NetworkErrors.HTTP_ERROR, the HTTP status code
     */
    public NetworkException(ErrorCode code, String message) {
        super(code, message);
    }
}
