/*
 * Base of every response body. It holds the fields common to all answers: operation code (25),
 * response code (15), transaction status (39), success flag (100) and error reason (101). Success
 * and error reason are stored as ints on the wire and exposed as a boolean and an ErrorReason.
 * Subclasses fix the operation code through the protected constructor.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.ASAPOperationCodes;
import com.torrovik.asap.protocol.Format;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of the XCHG responses. The operation code is the response type; WAIT (21) tells the client
 * to poll again.
 */
public abstract class Response {

    @Getter
    @Setter
    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode;

    @Getter
    @Setter
    @ASAPField(fieldCode = 15, format = Format.STR, isMandatory = false)
    private String respCode;

    @Getter
    @Setter
    @ASAPField(fieldCode = 39, format = Format.STR, isMandatory = false)
    private String trxStatus;

    /**
     * isSuccess is true only when this equals 1.
     */
    @ASAPField(fieldCode = 100, format = Format.INT)
    private int success;

    /**
     * Defaults to OTHER_ERROR, as 0 would read as CANCELLED_BY_USER_OR_USER_TIMEOUT.
     */
    @ASAPField(fieldCode = 101, format = Format.INT)
    private int errorReason = ErrorReason.OTHER_ERROR.value;

    protected Response(int operationCode) {
        this.operationCode = operationCode;
    }

    public boolean isWait() {
        return operationCode == ASAPOperationCodes.WAIT;
    }

    public boolean isSuccess() {
        return success == 1;
    }

    /**
     * Any true gives 1 and any false gives 0, so isSuccess round-trips the value.
     */
    public void setSuccess(boolean success) {
        this.success = success ? 1 : 0;
    }

    /**
     * Returns null when the stored int matches no constant, for example 9 read from a host answer.
     */
    public ErrorReason getErrorReason() {
        return ErrorReason.fromValue(errorReason);
    }

    /**
     * Passing null throws NullPointerException, because .value is read directly.
     */
    public void setErrorReason(ErrorReason errorReason) {
        this.errorReason = errorReason.value;
    }

    /**
     * Hand-written instead of Lombok, so errorReason is printed as its raw int, for example 4
     * rather than OTHER_ERROR.
     */
    @Override
    public String toString() {
        return "Response(operationCode=" + operationCode + ", respCode=" + respCode + ", trxStatus=" + trxStatus
                + ", success=" + success + ", errorReason=" + errorReason + ")";
    }
}
