/*
 * Serves cashbox requests over the terminal's RS232 serial port. Run opens the port from the
 * COM/USB settings, then loops reading zero-terminated messages. Each message goes to the cashbox
 * handler on a pooled thread, which writes any byte answer back to the same port. The isRunning
 * flag, shared with stop, ends the loop, and stop also closes the port.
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

public class RSTransport extends AbstractTransport<String, byte[]> {

    private static final String TAG = RSTransport.class.getCanonicalName();

    private CashboxSettings.ComUsbSettings settings;

    /**
     * Starts true, so run loops as soon as it is called; nothing sets it back after stop clears
     * it, so a stopped instance stays stopped.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    public RSTransport(CashboxSettings.ComUsbSettings settings) {
        Logger.instance().i(TAG, "RCTransport constructor");
        this.settings = settings;
    }

    @Override
    public void run() {
        try {
            // A cached pool keeps slow handlers from blocking the reader, and several requests may
            // be in progress at once.
            ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
            openSerial();
            while (isRunning.get()) {
                StringBuilder stringBuilder = new StringBuilder();
                byte endStr;
                try {
                    // If any chunk times out, the catch below drops the partial message and the
                    // next pass of the outer loop starts with a fresh builder.
                    do {
                        // Checked for every chunk, so stop ends a multi-chunk message without
                        // waiting for its terminator.
                        if (!isRunning.get()) break;
                        // Each read is given 1000 and 1024 together with a terminator that ends
                        // the read once the last byte received is zero, which marks the end of a
                        // message.
                        byte[] buf = AbstractTerminal.getInstance().getSerial().read(1000, 1024, new BaseSerial.Terminator() {
                            @Override
                            public boolean terminate(byte[] data) {
                                return (data != null && data.length > 0 && data[data.length - 1] == 0);
                            }
                        });
                        if ("debug".equals("release")) Logger.instance().d(TAG, "IN >>>" + new String(buf, StandardCharsets.UTF_8));
                        // Decoded with the platform default charset; the trailing zero byte stays
                        // in the text until trim removes it later, because trim strips characters
                        // up to U+0020.
                        stringBuilder.append(new String(buf));
                        endStr = buf[buf.length - 1];
                    } while (endStr != 0);
                } catch (SerialTimeoutException exTimeOut) {
                    // Do nothing - just timeout was found
                    continue;
                }
                // The handler runs off the reading thread with the trimmed text, for example
                // "PING\0" becomes "PING". A null answer writes nothing back, and write failures
                // are only logged.
                executor.submit(() -> {
                    try {
                        byte[] bytesResponse = (byte[]) getCashboxHandler().requestHandler(stringBuilder.toString().trim());
                        if (bytesResponse != null) {
                            AbstractTerminal.getInstance().getSerial().write(bytesResponse);
                            if ("debug".equals("release"))
                                Logger.instance().d(TAG, "OUT <<<" + new String(bytesResponse, StandardCharsets.UTF_8));
                        }
                    } catch (Exception e) {
                        Logger.instance().e(TAG, "Failed to write answer: " + Log.getStackTraceString(e));
                    }
                    return null;
                });
            }
        } catch (Exception e) {
            // A failure to open the port, or any other exception escaping the loop, ends run after
            // being logged.
            Logger.instance().e(TAG, e.toString());
        }
    }

    @Override
    public void stop() {
        // Clearing the flag before closing the port makes the loop stop at its next check instead
        // of reading again; a failure to close is only printed.
        isRunning.set(false);
        try {
            AbstractTerminal.getInstance().getSerial().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop bits default to 1 and become 2 only for the _2 setting. The baud rate text is parsed as
     * hexadecimal, so "2580" gives 9600 before it is mapped to a BaudRate.
     */
    private void openSerial() throws SerialInvalidParamsException, SerialOpenException, SerialHardwareException {
        int intStopBits = 1;
        switch (settings.getStopBits()) {
            case _1: intStopBits = 1; break;
            case _2: intStopBits = 2;
        }
        BaseSerial.BaudRate baudRate = BaseSerial.BaudRate.fromIntValue(Integer.parseInt(settings.getBaudrate(), 16));
        BaseSerial.DataBits dataBits = BaseSerial.DataBits.fromIntValue(settings.getNumberOfBits());
        BaseSerial.Parity parity = BaseSerial.Parity.fromIntValue(settings.getParty().getValue());
        BaseSerial.StopBits stopBits = BaseSerial.StopBits.fromIntValue(intStopBits);
        AbstractTerminal.getInstance().getSerial().open(baudRate, dataBits, parity, stopBits, BaseSerial.Port.RS232);
    }
}
