/*
 * Base checked exception that carries an ErrorCode with its message; the one-argument constructor
 * uses an empty message.
 */
package com.torrovik.common;

public abstract class BaseCodeException extends Exception {
    private final ErrorCode code;

    public BaseCodeException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public BaseCodeException(ErrorCode code) {
        this(code, "");
    }

    public ErrorCode getErrorCode() {
        return this.code;
    }
}
