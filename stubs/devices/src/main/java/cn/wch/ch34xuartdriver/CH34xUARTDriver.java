// Stand-in for the WCH CH34x USB-UART driver: only the members the code calls, moving bytes over
// the first attached CH34x device's bulk endpoints.
package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class CH34xUARTDriver {

    private static final int WCH_VENDOR_ID = 0x1A86;

    private final UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    public CH34xUARTDriver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
    }

    /** Finds an attached CH34x and opens it; false when there is none or it can't be opened. */
    public boolean ResumeUsbList() {
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (d.getVendorId() == WCH_VENDOR_ID && usbManager.hasPermission(d)) {
                connection = usbManager.openDevice(d);
                device = connection != null ? d : null;
                return connection != null;
            }
        }
        return false;
    }

    /** Claims the bulk endpoints of the opened device. */
    public boolean UartInit() {
        if (device == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                    connection.claimInterface(usbInterface, true);
                } else {
                    writeEndpoint = endpoint;
                }
            }
        }
        return readEndpoint != null && writeEndpoint != null;
    }

    public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        return connection != null;
    }

    /** @return bytes written, -1 when the device isn't open */
    public int WriteData(byte[] data, int len) {
        if (connection == null || writeEndpoint == null) {
            return -1;
        }
        return connection.bulkTransfer(writeEndpoint, data, len, 2000);
    }

    /** @return bytes read, 0 when none are waiting */
    public int ReadData(byte[] data, int len) {
        if (connection == null || readEndpoint == null) {
            return 0;
        }
        return Math.max(connection.bulkTransfer(readEndpoint, data, len, 100), 0);
    }

    public void CloseDevice() {
        if (connection != null) {
            connection.close();
        }
        connection = null;
        device = null;
        readEndpoint = null;
        writeEndpoint = null;
    }
}
