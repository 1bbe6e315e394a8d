/*
 * Exception carrying BaseSerial's SERIAL_TIMEOUT code, set in its only constructor.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;

public class SerialTimeoutException extends BaseCodeException {

    public SerialTimeoutException() {
        super(BaseSerial.SerialErrors.SERIAL_TIMEOUT);
    }
}
