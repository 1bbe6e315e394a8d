/*
 * Sounds the device buzzer in normal mode: errors beep for 1000 ms and successes for 300 ms.
 */
package com.torrovik.cardterminal.hal.t1;

import android.os.RemoteException;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.utils.logger.Logger;
import com.topwise.cloudpos.aidl.buzzer.AidlBuzzer;

public class Buzzer implements BaseBuzzer {

    private static final String TAG = Buzzer.class.getCanonicalName();

    private static final int BEEP_MODE_NORMAL = 0;
    private static final int BEEP_ERROR_DURATION_MS = 1000;
    private static final int BEEP_OK_DURATION_MS = 300;

    private final AidlBuzzer buzzer;

    public Buzzer(AidlBuzzer buzzer) {
        this.buzzer = buzzer;
    }

    @Override
    public void beepError() {
        beep(BEEP_ERROR_DURATION_MS);
    }

    @Override
    public void beepSuccess() {
        beep(BEEP_OK_DURATION_MS);
    }

    /**
     * A RemoteException is logged and swallowed, so a failed beep never reaches callers.
     */
    private void beep(int durationMs) {
        try {
            buzzer.beep(BEEP_MODE_NORMAL, durationMs);
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "Error beep: " + e.getMessage());
        }
    }
}
