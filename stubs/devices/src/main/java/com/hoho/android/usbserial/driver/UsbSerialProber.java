// Stand-in for usb-serial-for-android (not on Maven Central): finds the driver for a device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {

    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable()
                .addProduct(0x0403, 0x6001, FtdiSerialDriver.class)
                .addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver.class)
                .addProduct(0x067B, 0x2303, ProlificSerialDriver.class)
                .addProduct(0x1A86, 0x7523, Ch34xSerialDriver.class));
    }

    /** @return a driver for the device, or null when the table has none */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
