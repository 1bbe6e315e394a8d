/*
 * Drives the device LEDs through BasicOptV2 by translating a logical LED type into a device LED
 * index and an on/off flag. Both controlLED overloads end in ledStatus.
 */
package com.torrovik.cardterminal.hal;

import com.torrovik.utils.logger.Logger;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;

public class LED implements BaseLED {
    private static final String TAG = LED.class.getCanonicalName();

    private BasicOptV2 basicOptV2;

    public LED(BasicOptV2 basicOptV2) {
        this.basicOptV2 = basicOptV2;
    }

    @Override
    public void controlLED(int ltp, int color) {
        Logger.instance().i(TAG, "controlLED: " + ltp + ", " + color);

        // Device LED status: 0 = on, 1 = off
        boolean isActive = (color != LED_COLOR.LED_OFF.getValue());
        // Contactless LEDs map in reverse order, CTLS_1 to 4 down to CTLS_4 to 1, and MAIN maps to
        // 5. Any color other than LED_OFF means on, the color itself is never sent, and an unknown
        // type does nothing.
        if (ltp == LED_TYPE.LED_CTLS_1.getValue()) {
            ledStatus(4, isActive ? 0 : 1);
        } else if (ltp == LED_TYPE.LED_CTLS_2.getValue()) {
            ledStatus(3, isActive ? 0 : 1);
        } else if (ltp == LED_TYPE.LED_CTLS_3.getValue()) {
            ledStatus(2, isActive ? 0 : 1);
        } else if (ltp == LED_TYPE.LED_CTLS_4.getValue()) {
            ledStatus(1, isActive ? 0 : 1);
        } else if (ltp == LED_TYPE.LED_MAIN.getValue()) {
            ledStatus(5, isActive ? 0 : 1);
        }

    }

    @Override
    public void controlLED(LED_TYPE ltp, LED_COLOR color) {
        controlLED(ltp.getValue(), color.getValue());
    }

    @Override
    public boolean hasLED(){
        return true;
    }

    private void ledStatus(int android, int mcu) {
        // Any exception from the service is printed and swallowed, so callers never see LED
        // failures.
        try {
            basicOptV2.ledStatusOnDevice(android, mcu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ledStatusEx(int red, int green, int yellow, int blue) {
        try {
            basicOptV2.ledStatusOnDeviceEx(red, green, yellow, blue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
