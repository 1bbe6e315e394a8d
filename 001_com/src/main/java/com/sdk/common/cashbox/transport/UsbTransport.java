/*
 * Serves request messages that arrive over the terminal's USB serial port. run opens the port from
 * the settings given at construction. It then repeatedly gathers chunks until one ends in a zero
 * byte, keeps the text before the first zero, trims it and submits it to the cashbox handler on a
 * cached thread pool, so the read loop never waits for a handler. The pool thread writes any
 * non-null reply back to the same port, and replies leave in the order handlers finish. stop
 * clears the running flag shared with run and closes the port.
 */
package com.sdk.common.cashbox.transport;

import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbTransport extends AbstractTransport<String, byte[]> {

    private static final String TAG = UsbTransport.class.getCanonicalName();

    private CashboxSettings.ComUsbSettings settings;

    /**
     * Starts true and nothing here sets it back to true, so once stop has run, a later call to run
     * still opens the port but never enters the read loop.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    public UsbTransport(final CashboxSettings.ComUsbSettings settings) {
        Logger.instance().i(TAG, "UsbTransport constructor");

        this.settings = settings;
    }

    @Override
    public void run() {
        try {
            final ThreadPoolExecutor cachedPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();

            openSerial();
            while (isRunning.get()) {

                final StringBuilder stringBuilder = new StringBuilder();
                try {
                    byte[] buf;
                    byte endByte;
                    // Read chunks until a zero-terminated message arrives
                    do {
                        // Checked before every read so that stop ends the wait for more chunks;
                        // whatever was gathered up to then still goes on to the handler below.
                        if (!isRunning.get()) {
                            break;
                        }

                        // Each call returns one chunk; the terminator passed in flags data whose
                        // last byte is zero, the same test the loop condition applies to the
                        // chunk.
                        buf = AbstractTerminal.getInstance().getSerial()
                                .read(1000, 1024, new BaseSerial.Terminator() {
                                    @Override
                                    public boolean terminate(byte[] data) {
                                        return data != null && data.length > 0 && data[data.length - 1] == 0;
                                    }
                                });
                        // An empty chunk ends gathering early, and the text collected so far is
                        // handled as if it were a complete message.
                        if (buf.length == 0) break;

                        if ("debug".equals("release")) {
                            Logger.instance().d(TAG, "IN >>>" + new String(buf, StandardCharsets.UTF_8));
                        }

                        // Chunks are appended untouched; the zero terminator and outer whitespace
                        // are removed once the whole message is gathered. Bytes are decoded with
                        // the platform default charset.
                        stringBuilder.append(new String(buf));
                        // The end byte is taken from the raw chunk, so the loop sees the
                        // terminator.
                        endByte = buf[buf.length - 1];
                    } while (endByte != 0);
                } catch (SerialTimeoutException exTimeOut) {
                    // A read timeout abandons the message in progress: the chunks gathered so far
                    // are dropped with this builder, and the next pass starts empty.
                    continue;
                }

                String str = stringBuilder.toString();
                // Only text before the first zero byte is kept; for chunks "AB" and "C\0" the
                // builder holds "ABC\0" and the string sent on is "ABC".
                int idx = str.indexOf('\0');
                if (idx != -1) {
                    str = str.substring(0, idx);
                }
                final String finalStr = str.trim();
                // The test uses the whole gathered text, trimmed, not the cut string; trim also
                // strips zero bytes, so a message of only a terminator is never submitted.
                if (!stringBuilder.toString().trim().isEmpty()) {
                    cachedPool.submit(() -> {
                        try {
                            // Runs on a pool thread; an exception from the handler or the write is
                            // logged, that message gets no reply, and the read loop carries on.
                            final byte[] bytesResponse = getCashboxHandler().requestHandler(finalStr);

                            if (bytesResponse != null) {
                                AbstractTerminal.getInstance().getSerial().write(bytesResponse);
                                Logger.instance().d(TAG, "OUT <<<" + new String(bytesResponse, StandardCharsets.UTF_8));
                            }
                        } catch (Exception e) {
                            Logger.instance().e(TAG, Log.getStackTraceString(e));
                        }
                        return null;
                    });
                }
            }
        } catch (Exception e) {
            // An exception outside the per-message timeout handling, such as a failure while
            // opening the port, is logged and ends run.
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void stop() {
        isRunning.set(false);
        try {
            AbstractTerminal.getInstance().getSerial().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSerial() throws SerialInvalidParamsException,
            SerialOpenException, SerialHardwareException {
        int intStopBits;
        final CashboxSettings.ComUsbSettings.StopBits stopBits = settings.getStopBits();
        switch (stopBits) {
            case _2:
                intStopBits = 2;
                break;
            case _1:
            default:
                intStopBits = 1;
                break;
        }

        // The baud rate setting is parsed as hexadecimal, so the text "2580" becomes 9600 before
        // the lookup; text that is not valid hex throws NumberFormatException, which run logs.
        final BaseSerial.BaudRate convertedBaudRate = BaseSerial.BaudRate.fromIntValue(Integer.parseInt(settings.getBaudrate(), 16));
        final BaseSerial.DataBits convertedNumberOfBits = BaseSerial.DataBits.fromIntValue(settings.getNumberOfBits());
        final BaseSerial.Parity convertedParity = BaseSerial.Parity.fromIntValue(settings.getParty().getValue());
        final BaseSerial.StopBits convertedStopBits = BaseSerial.StopBits.fromIntValue(intStopBits);

        AbstractTerminal.getInstance().getSerial()
                .open(convertedBaudRate,
                        convertedNumberOfBits,
                        convertedParity,
                        convertedStopBits,
                        BaseSerial.Port.USB);
    }
}
