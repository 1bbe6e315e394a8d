/*
 * Maps the integer error reason carried in the response to a constant, and each constant keeps its
 * wire value.
 */
package com.torrovik.asap.protocol.response;

public enum ErrorReason {

    CANCELLED_BY_USER_OR_USER_TIMEOUT(0),
    REFUSED_BY_HOST(1),
    REFUSED_BY_TERMINAL(2),
    NO_ERROR(3),
    OTHER_ERROR(4);

    public final int value;

    ErrorReason(int value) {
        this.value = value;
    }

    /**
     * Returns null for a value that matches no constant.
     */
    public static ErrorReason fromValue(int value) {
        // Scans the five constants in turn; for example, 2 gives REFUSED_BY_TERMINAL and 7 gives
        // null.
        for (ErrorReason error : values()) {
            if (error.value == value)
                return error;
        }
        return null;
    }
}
