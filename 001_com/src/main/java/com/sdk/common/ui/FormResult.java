/*
 * Carries the outcome of a form. It holds either a timeout flag alone, or the id of a control with
 * its entered value, an error code kept as text and a secure flag.
 */
package com.sdk.common.ui;

public class FormResult {

    private boolean expiredTimeout;

    private String idControl;
    private String value;
    private boolean secure;
    private String errorCode;

    public String getIdControl() {
        return idControl;
    }

    public String getValue() {
        return value;
    }

    public FormResult() {
    }

    public boolean isExpiredTimeout() {
        return expiredTimeout;
    }

    public FormResult(boolean expiredTimeout) {
        this.expiredTimeout = expiredTimeout;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Parses the stored code. Null or non-numeric text such as "E1" makes parseInt throw and -1 is
     * returned, while "12" gives 12.
     */
    public int getErrorCodeInt() {
        try {
            return Integer.parseInt(errorCode);
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isSecure() {
        return secure;
    }

    public FormResult(String idControl, String value, String errorCode) {
        this.idControl = idControl;
        this.value = value;
        this.errorCode = errorCode;
    }

    public FormResult(String idControl, String value, String errorCode, boolean secure) {
        this(idControl, value, errorCode);
        this.secure = secure;
    }
}
