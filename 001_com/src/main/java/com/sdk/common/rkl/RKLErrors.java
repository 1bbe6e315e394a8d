/*
 * RKL error codes, all under MODULE_RKL, each with a small numeric value of its own.
 */
package com.sdk.common.rkl;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum RKLErrors implements ErrorCode {
    ERROR_VERIFY_CERT(1),
    ERROR_SAVE_KEYS(2),
    ERROR_NOT_CONSIST(3);

    private final int code;

    RKLErrors(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_RKL;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        // For module value m, ERROR_SAVE_KEYS gives the decimal text of m*1000+2.
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
