// Stand-in: SUNMI printer service connection callback.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);
    protected abstract void onDisconnected();

    void connected(SunmiPrinterService service) {
        onConnected(service);
    }
}
