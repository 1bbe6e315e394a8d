/*
 * Exception carrying SERIAL_READ_WRITE_ERROR; callers can tell a read failure from a write failure
 * only by exception type.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;

public class SerialDataReadException extends BaseCodeException {

    public SerialDataReadException() {
        super(BaseSerial.SerialErrors.SERIAL_READ_WRITE_ERROR);
    }
}
