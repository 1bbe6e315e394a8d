/*
 * Exception carrying BaseSerial's SERIAL_INVALID_PARAMS code, set in its only constructor.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;

public class SerialInvalidParamsException extends BaseCodeException {

    public SerialInvalidParamsException() {
        super(BaseSerial.SerialErrors.SERIAL_INVALID_PARAMS);
    }
}
