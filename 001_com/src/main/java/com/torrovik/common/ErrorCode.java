/*
 * Defines error codes tagged with a module; CommonErrors holds the common module's codes, and
 * code() combines the module and the error value into one decimal string.
 */
package com.torrovik.common;

public interface ErrorCode {
    ErrorModules getModuleCode();

    int getValue();

    String code();


    enum CommonErrors implements ErrorCode {
        ERROR_OK(0),
        ERROR_NO_MEMORY(1),
        ERROR_NO_SUPPORT(2),
        ERROR_INVALID_ARG(3),
        ERROR_PROCESSING(5),
        ERROR_USER_CANCELLED(2000),
        ERROR_USER_TIMEOUT(2002),
        ERROR_COMMAND_NOT_SUPPORTED(2010);

        private final int code;

        CommonErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMON;
        }

        @Override
        public int getValue() {
            return this.code;
        }

        @Override
        public String code() {
            // The module value times 1000 plus the error value, so ERROR_USER_CANCELLED gives
            // module*1000+2000.
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }

        public String getStringValue() {
            return String.valueOf(this.code);
        }
    }

    static String success() {
        return "0";
    }
}
