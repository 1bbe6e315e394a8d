// Stand-in for usb-serial-for-android (not on Maven Central): vendor/product to driver class.
package com.hoho.android.usbserial.driver;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProbeTable {

    private final Map<Pair<Integer, Integer>, Class<? extends UsbSerialDriver>> table = new LinkedHashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        table.put(Pair.create(vendorId, productId), driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return table.get(Pair.create(vendorId, productId));
    }
}
