/*
 * Exception carrying BaseSerial's SERIAL_NOT_OPENED code, set in its only constructor.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.common.BaseCodeException;

public class SerialNotOpenedException extends BaseCodeException {

    public SerialNotOpenedException() {
        super(BaseSerial.SerialErrors.SERIAL_NOT_OPENED);
    }
}
