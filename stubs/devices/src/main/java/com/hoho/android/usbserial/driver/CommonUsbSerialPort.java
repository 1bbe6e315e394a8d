// Stand-in for usb-serial-for-android (not on Maven Central): a port that moves bytes over the
// device's first bulk IN/OUT endpoints.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class CommonUsbSerialPort implements UsbSerialPort {

    protected final UsbDevice device;
    protected UsbDeviceConnection connection;
    protected UsbEndpoint readEndpoint;
    protected UsbEndpoint writeEndpoint;
    protected int baudRate;

    public CommonUsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Already open");
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && readEndpoint == null) {
                    readEndpoint = endpoint;
                    connection.claimInterface(usbInterface, true);
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && writeEndpoint == null) {
                    writeEndpoint = endpoint;
                }
            }
        }
        if (readEndpoint == null || writeEndpoint == null) {
            throw new IOException("No bulk endpoints");
        }
        this.connection = connection;
    }

    @Override
    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        connection.close();
        connection = null;
        readEndpoint = null;
        writeEndpoint = null;
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (baudRate <= 0 || dataBits < 5 || dataBits > 8) {
            throw new IOException("Invalid parameters");
        }
        this.baudRate = baudRate;
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        if (connection == null) {
            throw new IOException("Not open");
        }
        int n = connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
        if (n < 0) {
            throw new IOException("Error writing " + src.length + " bytes");
        }
        return n;
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        if (connection == null) {
            throw new IOException("Not open");
        }
        return Math.max(connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis), 0);
    }
}
