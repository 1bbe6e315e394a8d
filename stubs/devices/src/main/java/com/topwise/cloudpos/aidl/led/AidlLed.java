// Stand-in: Topwise LEDs; records each change in Signals.
package com.topwise.cloudpos.aidl.led;

import android.os.RemoteException;

import com.sdk.stubs.devices.Signals;

public class AidlLed {
    public void setLed(int led, boolean on) throws RemoteException {
        Signals.add("T1 led " + led + " " + on);
    }
}
