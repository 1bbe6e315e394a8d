// Stand-in: Basewin beeper; records each beep in Signals.
package com.basewin.services;

import com.sdk.stubs.devices.Signals;

public class BeeperBinder {
    public void beep(int time, int frequency, int count) {
        Signals.add("P2000L beep " + time);
    }
}
