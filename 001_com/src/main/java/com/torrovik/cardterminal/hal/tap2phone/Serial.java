/*
 * Serial port with no hardware behind it: initialising, opening, closing and writing do nothing.
 * Every read returns an empty array at once, whatever timeout, length or terminator is given. None
 * of the declared serial exceptions is ever thrown, so a caller waiting for data gets zero bytes
 * rather than a timeout.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;

public class Serial extends BaseSerial {
    @Override
    protected void initPort(Port port) {

    }

    @Override
    protected void initOpen(BaudRate baudRate, DataBits dataBits, Parity parity, StopBits stopBits) {

    }

    @Override
    public void close() {

    }

    @Override
    public void write(byte[] bytes) {

    }

    @Override
    public byte[] read(int timeout) {
        // An empty array, not null, so callers can test the length without a null check.
        return new byte[0];
    }

    @Override
    public byte[] read(int timeout, int length) {
        return new byte[0];
    }

    @Override
    public byte[] read(int requiredTimeout, int requiredLength, Terminator terminator) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException {
        return new byte[0];
    }
}
