// Stand-in: Basewin LEDs; records each change in Signals.
package com.basewin.services;

import com.sdk.stubs.devices.Signals;

public class LEDBinder {
    public void enableLedIndex(int led, boolean on) {
        Signals.add("P2000L led " + led + " " + on);
    }
}
