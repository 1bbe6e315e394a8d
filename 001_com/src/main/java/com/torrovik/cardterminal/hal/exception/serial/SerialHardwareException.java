/*
 * Exception carrying BaseSerial's SERIAL_NOT_AVAILABLE code, set in its only constructor.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;

public class SerialHardwareException extends BaseCodeException {

    public SerialHardwareException() {
        super(BaseSerial.SerialErrors.SERIAL_NOT_AVAILABLE);
    }
}
