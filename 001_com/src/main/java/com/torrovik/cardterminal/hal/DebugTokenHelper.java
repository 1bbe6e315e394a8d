/*
 * Lets other code set the debugTokenBeenCreated flag that T2POnboarding holds in a static field.
 */
package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.onboarding.T2POnboarding;

public class DebugTokenHelper {

    public static void setDebugTokenBeenCreated(boolean value) {
        T2POnboarding.debugTokenBeenCreated.set(value);
    }
}
