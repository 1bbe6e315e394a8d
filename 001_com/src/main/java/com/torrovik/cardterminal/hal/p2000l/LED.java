/*
 * Turns the four contactless indicator LEDs on or off through an LEDBinder. Each LED_TYPE maps to
 * one device index constant, the colour only decides on or off, and exceptions from the binder are
 * logged rather than thrown.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.util.Log;

import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.utils.logger.Logger;
import com.basewin.services.LEDBinder;

public class LED implements BaseLED {
    /**
     * Index values passed to enableLedIndex, one per physical LED.
     */
    public static final int LED_BLUE    = 16;
    public static final int LED_RED     = 128;
    public static final int LED_GREEN   = 32;
    public static final int LED_YELLOW  = 64;

    private static final String TAG = LED.class.getCanonicalName();
    private LEDBinder ledDevice;

    public LED(LEDBinder led){
        this.ledDevice = led;
    }

    @Override
    public void controlLED(int ledType, int color) {
        // Any colour other than LED_OFF lights the LED, but the colour value itself is not passed
        // on, so LED_CTLS_2 lights the red index whatever colour is requested. A ledType that
        // matches none of the four does nothing.
        boolean open = color != LED_COLOR.LED_OFF.getValue();
        try {
            if (ledType == LED_TYPE.LED_CTLS_1.getValue()){
                ledDevice.enableLedIndex(LED_BLUE, open);
            } else if (ledType == LED_TYPE.LED_CTLS_2.getValue()){
                ledDevice.enableLedIndex(LED_RED, open);
            } else if (ledType == LED_TYPE.LED_CTLS_3.getValue()){
                ledDevice.enableLedIndex(LED_GREEN, open);
            } else if (ledType == LED_TYPE.LED_CTLS_4.getValue()){
                ledDevice.enableLedIndex(LED_YELLOW, open);
            }
        } catch (Exception ex){
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
        }
    }

    @Override
    public void controlLED(LED_TYPE type, LED_COLOR color) {
        controlLED(type.getValue(), color.getValue());
    }

    @Override
    public boolean hasLED() {
        return true;
    }
}
