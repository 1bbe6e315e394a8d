// Stand-in: Basewin service manager of a P2000L terminal.
package com.basewin.services;

import android.content.Context;

public class ServiceManager {
    private static final ServiceManager instance = new ServiceManager();
    private Context context;

    public static ServiceManager getInstence() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public PrinterBinder getPrinter() { return new PrinterBinder(); }
    public PinpadBinder getPinpad() { return new PinpadBinder(); }
    public BeeperBinder getBeeper() { return new BeeperBinder(); }
    public LEDBinder getLed() { return new LEDBinder(); }
    public DeviceInfoBinder getDeviceinfo() { return new DeviceInfoBinder(); }
}
