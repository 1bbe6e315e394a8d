package com.sdk.common.services.exception;

import com.torrovik.common.ErrorCode;

import java.io.IOException;

/**
 * Thrown from an OkHttp interceptor when the answer's MAC does not match, hence an IOException.
 */
public class IncorrectMacException extends IOException {
    private final ErrorCode code;

    public IncorrectMacException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ErrorCode getErrorCode() {
        return code;
    }
}
