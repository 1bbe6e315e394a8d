/*
 * Base outcome that each shown response type extends: a success flag, an error reason code, an
 * error message and an operation code. Subclasses add their own fields on top.
 */
package com.sdk.common.cashbox.response;

public class Response {

    /**
     * Stored as 1 or 0, so a new object reads as not successful until setSuccess(true) is called.
     */
    protected int success;
    /**
     * Starts as OTHER_ERROR, so an object nobody filled reports that reason; passing null to
     * setErrorReason throws NullPointerException when it reads value.
     */
    protected int errorReason = ErrorReason.OTHER_ERROR.value;
    protected String errorMessage;
    protected int opCode;


    public boolean isSuccess() {
        return success == 1;
    }

    public void setSuccess(boolean success) {
        this.success = success ? 1 : 0;
    }

    public ErrorReason getErrorReason() {
        return ErrorReason.fromValue(errorReason);
    }

    public void setErrorReason(ErrorReason errorReason) {
        this.errorReason = errorReason.value;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getOpCode() {
        return opCode;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    @Override
    public String toString() {
        return "Response{" +
                "success=" + success +
                ", errorReason=" + errorReason +
                ", errorMessage='" + errorMessage + '\'' +
                ", opCode=" + opCode +
                '}';
    }
}
