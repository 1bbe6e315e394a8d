package com.torrovik.cardterminal.hal.exception.printer;

import com.torrovik.common.BaseCodeException;

public class PrintException extends BaseCodeException {

    /**
     * Instantiates a new Print exception.
     * @param code the code
     */
    public PrintException(PrinterErrors code) {
        super(code, "PRINT_MSG_ERROR_"+code.name());
    }
}
