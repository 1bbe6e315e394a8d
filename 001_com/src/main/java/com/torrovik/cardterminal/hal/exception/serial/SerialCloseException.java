/*
 * Exception carrying SERIAL_READ_WRITE_ERROR, so close failures share one code with read and write
 * failures.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;

public class SerialCloseException extends BaseCodeException {

    public SerialCloseException() {
        super(BaseSerial.SerialErrors.SERIAL_READ_WRITE_ERROR);
    }
}
