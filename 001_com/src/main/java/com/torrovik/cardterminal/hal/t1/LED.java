package com.torrovik.cardterminal.hal.t1;

import android.os.RemoteException;

import com.torrovik.cardterminal.hal.BaseLED;
import com.topwise.cloudpos.aidl.led.AidlLed;

public class LED implements BaseLED {
    private AidlLed led;

    public LED(AidlLed led) {
        this.led = led;
    }

    /**
     * Maps the LED type to the device's indicator index and switches it on,
     * or off when the color is LED_OFF.
     *
     * @param ltp The LED type value
     * @param color The LED color value
     *
     * */
    @Override
    public void controlLED(int ltp, int color) {
        // Any color other than LED_OFF switches the indicator on; the color itself is never sent
        // to the device.
        boolean val = (color != LED_COLOR.LED_OFF.getValue());
        try {
            // Device indices are not in type order: CTLS_1 is 4, CTLS_2 is 2, CTLS_3 is 1 and
            // CTLS_4 is 3. Other types do nothing.
            if (ltp == LED_TYPE.LED_CTLS_1.getValue()) {
                led.setLed(4, val);
            } else if (ltp == LED_TYPE.LED_CTLS_2.getValue()) {
                led.setLed(2, val);
            } else if (ltp == LED_TYPE.LED_CTLS_3.getValue()) {
                led.setLed(1, val);
            } else if (ltp == LED_TYPE.LED_CTLS_4.getValue()) {
                led.setLed(3, val);
            }
        } catch (RemoteException e) {
            // A remote failure is only logged, so the caller is not told.
            e.printStackTrace();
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
