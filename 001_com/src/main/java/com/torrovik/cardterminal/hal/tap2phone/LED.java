/*
 * Reports that there is no LED, and both controlLED overloads do nothing, so LED requests are
 * ignored.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import com.torrovik.cardterminal.hal.BaseLED;

public class LED implements BaseLED {
    @Override
    public boolean hasLED() {
        return false;
    }

    @Override
    public void controlLED(LED_TYPE ltp, LED_COLOR color) {

    }

    @Override
    public void controlLED(int ltp, int color) {
    }
}
