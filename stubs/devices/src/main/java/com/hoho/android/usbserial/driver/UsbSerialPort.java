// Stand-in for usb-serial-for-android (not on Maven Central): only the members the code calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    UsbDevice getDevice();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** @return bytes written */
    int write(byte[] src, int timeoutMillis) throws IOException;

    /** @return bytes read, 0 when none came in time */
    int read(byte[] dest, int timeoutMillis) throws IOException;
}
