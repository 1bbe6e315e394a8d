/*
 * Opens an RS-232 link by trying numbered tty devices, suffixes 1 then 2, keeping the first that
 * opens; throws if neither opens.
 */
package com.torrovik.cardterminal.hal.p2000l;

import com.odm.tty.TtyDevice;

public class RS232BaseStationBinder extends BaseBinder {
    @Override
    public boolean open() throws Exception {
        for(int i = 1; i < 3; i++) {
            mTtyDevice = new TtyDevice(getTtyDev() + i);
            int ret = mTtyDevice.ttyOpen(1026);
            if (ret >= 0) {
                return true;
            }
        }
        throw new Exception();
    }

    @Override
    protected String getTtyDev() {
        return "/dev/ttyUSB";
    }
}
