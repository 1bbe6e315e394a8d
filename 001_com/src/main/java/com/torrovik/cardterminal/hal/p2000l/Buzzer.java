/*
 * Plays success and error beeps through the BeeperBinder given at construction, logging any
 * failure instead of throwing it.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.util.Log;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.utils.logger.Logger;
import com.basewin.services.BeeperBinder;

public class Buzzer implements BaseBuzzer {

    private static final String TAG = Buzzer.class.getCanonicalName();
    /**
     * Error beeps last 560 ms against 150 ms for success, so the two sound different; both pass
     * the same 500 and 1 as the other beep arguments.
     */
    private static final int BEEP_OK_DURATION_MS = 150;
    private static final int BEEP_ERROR_DURATION_MS = 560;
    private BeeperBinder beeper;

    public Buzzer(BeeperBinder beeper) {
        this.beeper = beeper;
    }

    @Override
    public void beepError() {
        try {
            beeper.beep(BEEP_ERROR_DURATION_MS, 500, 1);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void beepSuccess() {
        try {
            beeper.beep(BEEP_OK_DURATION_MS, 500, 1);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }
}
