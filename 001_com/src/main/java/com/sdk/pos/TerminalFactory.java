/*
 * Maps the manufacturer and model the device reports to one of the four Device kinds and hands
 * back the matching terminal singleton. getDevice reads and upper-cases the Build fields, then
 * checks the rules in a fixed order. getTerminal switches on that result. getInstance calls
 * getTerminal before returning the one shared factory.
 */
package com.sdk.pos;

import android.os.Build;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.SUNMI_P2Terminal;
import com.torrovik.cardterminal.hal.p2000l.P2000LTerminal;
import com.torrovik.cardterminal.hal.t1.T1Terminal;
import com.torrovik.cardterminal.hal.tap2phone.Tap2PhoneTerminal;

/**
 * Picks the terminal from the device the SDK runs on (manufacturer and model) and creates it, so
 * that it becomes AbstractTerminal.getInstance(). Any other device is a phone: Tap2Phone.
 */
public class TerminalFactory {

    private static final TerminalFactory instance = new TerminalFactory();

    public static TerminalFactory getInstance() {
        // The returned terminal is dropped here; only the vendor getInstance call made by
        // getTerminal matters, and it runs on every getInstance call.
        instance.getTerminal();
        return instance;
    }

    public Device getDevice() {
        // Null Build fields become "" so that the contains and startsWith checks below never
        // throw.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase();
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase();
        // Order decides ties: a model starting with P2000L wins over any manufacturer. For
        // example, SUNMI with model P2000L gives P2000L, not SUNMI_P2, and a model P2 without
        // SUNMI in the manufacturer falls through to TAP2PHONE.
        if (model.startsWith("P2000L")) {
            return Device.P2000L;
        } else if (manufacturer.contains("SUNMI") && model.startsWith("P2")) {
            return Device.SUNMI_P2;
        } else if (manufacturer.contains("TOPWISE") || model.startsWith("T1")) {
            return Device.T1;
        }
        return Device.TAP2PHONE;
    }

    /**
     * Calls getDevice anew on each call; every case not listed, which is only TAP2PHONE, takes the
     * default branch.
     */
    public AbstractTerminal getTerminal() {
        switch (getDevice()) {
            case T1:
                return T1Terminal.getInstance();
            case P2000L:
                return P2000LTerminal.getInstance();
            case SUNMI_P2:
                return SUNMI_P2Terminal.getInstance();
            default:
                return Tap2PhoneTerminal.getInstance();
        }
    }
}
