/*
 * Drives a device serial port through the remote AidlSerialport service, which initPort fetches
 * from DeviceServiceManager. initOpen must run before any transfer: it opens the port and applies
 * the line settings, and the two flags it sets gate both write and read. Reads poll the service
 * and gather chunks until a length or terminator condition holds or the timeout passes. close
 * clears both flags, so later transfers throw SerialOpenException until the port is opened again.
 * Each RemoteException is turned into one of the serial exception types.
 */
package com.torrovik.cardterminal.hal.t1;

import android.os.RemoteException;
import android.os.SystemClock;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.topwise.cloudpos.aidl.serialport.AidlSerialport;

import java.io.ByteArrayOutputStream;

public class Serial extends BaseSerial {
    private AidlSerialport serialport = null;
    /**
     * Set by open() and cleared by close(); write and read also need isSerialPortInit to be true.
     */
    private boolean isSerialPortOpen = false;
    private boolean isSerialPortInit = false;
    private int mPort = 2;

    @Override
    public void close() throws SerialCloseException, SerialHardwareException {
        try {
            serialport.close();
            // The flags are cleared only after the remote close returns, so if that call fails
            // they keep their old values.
            isSerialPortOpen = false;
            isSerialPortInit = false;
        } catch (RemoteException e) {
            throw new SerialCloseException();
        }
    }

    @Override
    public void write(byte[] data)
            throws SerialOpenException, SerialInvalidParamsException, SerialDataWriteException, SerialHardwareException {
        if (!isSerialPortOpen || !isSerialPortInit) {
            throw new SerialOpenException();
        }

        if (data == null) {
            throw new SerialInvalidParamsException();
        }

        try {
            // The 60000 passed with the data is handed to the service as its send timeout.
            serialport.sendData(data, 60000);
        } catch (RemoteException e) {
            throw new SerialDataWriteException();
        }
    }

    @Override
    public byte[] read(int requiredTimeout, int requiredLength, Terminator terminator)
            throws SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException {
        if (!isSerialPortOpen || !isSerialPortInit) {
            throw new SerialOpenException();
        }

        if (requiredTimeout < 0)
            throw new SerialInvalidParamsException();

        byte[] readBuf;
        int iterationLength = 0;
        int lastSize;
        long beginTime = System.currentTimeMillis();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        while (!isTimeout(beginTime, requiredTimeout)) {
            readBuf = null;
            try {
                // Each call collects whatever the service returns and does not block for a set
                // amount of data; null or empty chunks add nothing.
                readBuf = serialport.readData(0);
            } catch (RemoteException e) {
                throw new SerialDataReadException();
            }

            lastSize = 0;

            if (readBuf != null && readBuf.length > 0) {
                lastSize = readBuf.length;
                outputStream.write(readBuf, 0, lastSize);
            }

            iterationLength += lastSize;

            // The terminator sees the whole buffer collected so far, not just the latest chunk.
            // Whole chunks are appended, so with requiredLength 10 and chunks of 6 and 8 bytes the
            // result has 14 bytes. A requiredLength of zero or less returns after the first poll,
            // even if that poll returned nothing.
            if ((terminator != null && terminator.terminate(outputStream.toByteArray()))
                    || (iterationLength >= requiredLength)) {
                return outputStream.toByteArray();
            }

            // Polls every 100 ms until a return condition holds or the timeout passes.
            SystemClock.sleep(100);
        }

        throw new SerialTimeoutException();
    }

    private boolean isTimeout(long beginTime, int timeout) {
        if (timeout < 0)
            return false;

        // Adds 20 ms of slack, so with a timeout of 1000 the loop stops only once more than 1020
        // ms have passed.
        return (System.currentTimeMillis() - beginTime) > timeout + 20;
    }

    @Override
    public byte[] read(int requiredTimeout, int requiredLength)
            throws SerialOpenException, SerialInvalidParamsException,
            SerialDataReadException, SerialTimeoutException, SerialHardwareException {
        return read(requiredTimeout, requiredLength, null);
    }

    @Override
    public byte[] read(int requiredTimeout)
            throws SerialOpenException, SerialInvalidParamsException,
            SerialDataReadException, SerialTimeoutException, SerialHardwareException {
        // With no length given, it reads until 1024 bytes arrive or a timeout.
        return read(requiredTimeout, 1024, null);
    }

    @Override
    protected void initPort(Port port) {
        // The port argument is not consulted; the device port index always comes from mPort.
        serialport = DeviceServiceManager.getInstance().getSerialPort(mPort);
    }

    @Override
    protected void initOpen(BaudRate baudRate, DataBits dataBits, Parity parity, StopBits stopBits)
            throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException {
        try {
            if (serialport == null) {
                throw new SerialHardwareException();
            }

            // The port is opened, closed and opened again, and the flag keeps only the result of
            // the second open.
            isSerialPortOpen = serialport.open();
            serialport.close();
            isSerialPortOpen = serialport.open();

            isSerialPortInit = serialport.init(baudRate.getValue(), (byte)dataBits.getValue(),
                    (byte)parity.getValue(), (byte)stopBits.getValue());
        } catch (RemoteException e) {
            throw new SerialOpenException();
        }
    }
}
