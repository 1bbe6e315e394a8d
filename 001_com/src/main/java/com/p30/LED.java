/*
 * Turns the pad's four contactless LEDs on or off through LcdExApi, mapping each LED_TYPE to one
 * colour bit, while the colour argument only decides on or off.
 */
package com.p30;

import android.util.Log;

import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.utils.logger.Logger;
import com.ex.trans.api.LcdExApi;

public class LED implements BaseLED {

    public static final int LED_BLUE = 0x01;

    public static final int LED_RED = 0x02;

    public static final int LED_GREEN = 0x04;

    public static final int LED_YELLOW = 0x08;

    private static final String TAG = LED.class.getCanonicalName();

    @Override
    public void controlLED(int ltp, int color) {
        // Any colour other than LED_OFF switches the LED on; the colour lit comes from the LED
        // type, not from this value.
        boolean active = color != LED_COLOR.LED_OFF.getValue();

        int needColor = 0;

        try {
            if (ltp == LED_TYPE.LED_CTLS_1.getValue()) {
                needColor = LED_BLUE;
            } else if (ltp == LED_TYPE.LED_CTLS_2.getValue()) {
                needColor = LED_RED;
            } else if (ltp == LED_TYPE.LED_CTLS_3.getValue()) {
                needColor = LED_GREEN;
            } else if (ltp == LED_TYPE.LED_CTLS_4.getValue()) {
                needColor = LED_YELLOW;
            }

            // An LED type outside the four listed leaves needColor at 0, and that 0 is still
            // passed to the API.
            if (active) {
                LcdExApi.LedLightOnEx_Api(needColor);
            } else {
                LcdExApi.LedLightOffEx_Api(needColor);
            }
        } catch (Exception ex) {
            // Errors from the LED calls are logged and not rethrown.
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
        }
    }

    @Override
    public void controlLED(LED_TYPE ltp, LED_COLOR color) {
        controlLED(ltp.getValue(), color.getValue());
    }

    @Override
    public boolean hasLED() {
        return true;
    }
}
