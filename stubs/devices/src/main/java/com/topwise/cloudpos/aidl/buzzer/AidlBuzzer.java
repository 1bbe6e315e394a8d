// Stand-in: Topwise buzzer; records each beep in Signals.
package com.topwise.cloudpos.aidl.buzzer;

import android.os.RemoteException;

import com.sdk.stubs.devices.Signals;

public class AidlBuzzer {
    public void beep(int mode, int time) throws RemoteException {
        Signals.add("T1 beep " + mode + " " + time);
    }
}
