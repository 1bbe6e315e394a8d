/*
 * Opens the serial link on one fixed tty device path, reporting success when the open call returns
 * zero or more.
 */
package com.torrovik.cardterminal.hal.p2000l;

import com.odm.tty.TtyDevice;

public class RS232USBBinder extends BaseBinder {
    RS232USBBinder(){
        super();
    }

    @Override
    public boolean open() {
        mTtyDevice = new TtyDevice(getTtyDev());
        int ret = mTtyDevice.ttyOpen(1026);
        return ret >= 0;
    }

    @Override
    protected String getTtyDev() {
        return "/dev/ttyUSB20";
    }
}
