/*
 * Exception carrying BaseSerial's SERIAL_CANNOT_OPEN code, set in its only constructor.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;

public class SerialOpenException extends BaseCodeException {

    public SerialOpenException() {
        super(BaseSerial.SerialErrors.SERIAL_CANNOT_OPEN);
    }
}
