/*
 * Implements the serial port on top of a tty binder chosen by port type, translating binder
 * exceptions into the serial exception types by their message text. initPort must run before the
 * other methods; without a binder each throws SerialHardwareException. Messages containing
 * "Unopened" become not-opened or open errors, and "ttyReadBlock error" becomes a read error. The
 * three-argument read gathers chunks until a terminator accepts the data, the required length is
 * reached, or the overall timeout passes.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.util.Log;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.utils.logger.Logger;

import java.io.ByteArrayOutputStream;

public class Serial extends BaseSerial {
    private final static String TAG = Serial.class.getCanonicalName();

    /**
     * Set only by initPort; null until then.
     */
    private BaseBinder serialPortBinder;

    @Override
    protected void initPort(Port port) {
        // Only USB and RS232 are handled; any other port leaves the current binder, possibly null,
        // unchanged.
        switch (port){
            case USB:
                serialPortBinder = new RS232USBBinder();
                break;
            case RS232:
                serialPortBinder = new RS232BaseStationBinder();
                break;
        }
    }

    @Override
    public void initOpen(BaudRate baudRate, DataBits dataBits, Parity parity, StopBits stopBits) throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException {
        if(serialPortBinder == null)
            throw new SerialHardwareException();

        try {
            // Whether open returns false or throws, the caller always gets SerialOpenException,
            // and the cause is logged.
            if(!serialPortBinder.open())
                throw new SerialOpenException();
        }catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new SerialOpenException();
        }

        // If configuring fails the port is closed again so it is not left open; a close error is
        // only logged so the original error is still classified and thrown.
        try{
            // Data and stop bits are narrowed to bytes, and parity is turned into the binder's
            // numeric code by getParityValue.
            serialPortBinder.init(baudRate.getValue(), (byte) dataBits.getValue(), getParityValue(parity), (byte) stopBits.getValue());
        }catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            try {
                serialPortBinder.close();
            } catch (Exception closeError) {
                Logger.instance().e(TAG, Log.getStackTraceString(closeError));
            }
            if(e.getMessage().contains("Unopened"))
                throw new SerialOpenException();
            else
                throw new SerialInvalidParamsException();
        }
    }

    @Override
    public void close() throws SerialNotOpenedException, SerialCloseException, SerialHardwareException {
        if(serialPortBinder == null) {
            throw new SerialHardwareException();
        }

        try {
            serialPortBinder.close();
        } catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            if(e.getMessage().contains("Unopened"))
                throw new SerialNotOpenedException();
            else
                throw new SerialCloseException();
        }
    }

    @Override
    public void write(byte[] data) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataWriteException, SerialHardwareException {
        if(serialPortBinder == null) {
            throw new SerialHardwareException();
        }

        if(data == null) {
            throw new SerialInvalidParamsException();
        }

        try {
            serialPortBinder.sendData(data);
        } catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            if(e.getMessage().contains("Unopened"))
                throw new SerialNotOpenedException();
            else
                throw new SerialDataWriteException();
        }
    }

    @Override
    public byte[] read(int requiredTimeout, int requiredLength, Terminator terminator) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException {
        if(serialPortBinder == null) {
            throw new SerialHardwareException();
        }

        // A negative timeout is rejected, so the loop below always has a finite deadline.
        if(requiredTimeout < 0)
            throw new SerialInvalidParamsException();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Each binder read waits at most 2000 ms and asks for at most 2048 bytes, both capped by
        // the caller's values; for example timeout 500 and length 10 make every call wait up to
        // 500 ms for up to 10 bytes, even after a partial read, so the result can exceed
        // requiredLength.
        int iterationReadTimeout = 2000;
        int iterationLength = 0;
        int readLength = 2048;

        if(requiredLength < readLength)
            readLength = requiredLength;

        if(iterationReadTimeout > requiredTimeout)
            iterationReadTimeout = requiredTimeout;

        long beginTime = System.currentTimeMillis();
        // The deadline is checked before each read, so even a timeout of 0 performs one read with
        // a zero wait.
        while(!isTimeout(beginTime, requiredTimeout)){
            byte[] readBuf = null;

            try {
                readBuf = serialPortBinder.readData(iterationReadTimeout, readLength);
            }catch (Exception e){
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                // Exceptions matching neither message are logged and count as zero bytes, so the
                // loop continues until the deadline.
                if(e.getMessage().contains("Unopened"))
                    throw new SerialNotOpenedException();
                else if(e.getMessage().contains("ttyReadBlock error"))
                    throw new SerialDataReadException();
            }

            int result = 0;
            if(readBuf != null){
                result = readBuf.length;
                outputStream.write(readBuf, 0, result);
            }

            iterationLength += result;

            // The terminator is given all bytes gathered so far, not just the latest chunk.
            if(terminator != null && terminator.terminate(outputStream.toByteArray()))
                return outputStream.toByteArray();

            // A requiredLength of 0 or less returns after the first read.
            if(iterationLength >= requiredLength)
                return outputStream.toByteArray();
        }

        throw new SerialTimeoutException();
    }

    @Override
    public byte[] read(int requiredTimeout, int requiredLength) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException {
        return read(requiredTimeout, requiredLength, null);
    }

    @Override
    public byte[] read(int requiredTimeout) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException {
        // Performs a single binder read; an exception matching neither known message is reported
        // as a timeout.
        if(serialPortBinder == null) {
            throw new SerialHardwareException();
        }

        if(requiredTimeout < 0)
            throw new SerialInvalidParamsException();

        try {
            return serialPortBinder.readData(requiredTimeout);
        }catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            if(e.getMessage().contains("Unopened"))
                throw new SerialNotOpenedException();
            else if(e.getMessage().contains("ttyReadBlock error"))
                throw new SerialDataReadException();
            else
                throw new SerialTimeoutException();
        }
    }

    /**
     * Allows 20 ms of slack: with a timeout of 1000, the call counts as timed out only after more
     * than 1020 ms have passed; a negative timeout never expires.
     */
    private boolean isTimeout(long beginTime, int timeout) {
        if(timeout < 0)
            return false;

        long currentTime = System.currentTimeMillis();

        return (currentTime - beginTime) > (timeout + 20);
    }

    /**
     * Maps NO, EVEN and ODD to 0, 1 and 2 for the binder; any other value is sent as 0, like NO.
     */
    private byte getParityValue(Parity parity){
        switch (parity){
            case NO:
                return 0;
            case EVEN:
                return 1;
            case ODD:
                return 2;
            default:
                return 0;
        }
    }
}
