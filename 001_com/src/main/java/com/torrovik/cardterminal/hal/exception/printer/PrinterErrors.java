/*
 * Printer error codes for paper out, overheating and a broken printer, qualified by the printer
 * module.
 */
package com.torrovik.cardterminal.hal.exception.printer;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum PrinterErrors implements ErrorCode {
    ERROR_PRN_PAPEROUT(1),
    ERROR_PRN_OVERHEAT(2),
    ERROR_PRINTER_IS_BROKEN(3);

    private final int code;

    PrinterErrors(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_PRINTER;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        // Module value times 1000 plus 1, 2 or 3, as decimal text.
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
