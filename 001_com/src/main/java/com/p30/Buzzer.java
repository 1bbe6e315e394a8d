/*
 * Sounds the terminal buzzer through LcdExApi.BeefEx_Api, passing a mode value and a duration in
 * milliseconds: an error beep uses mode 0x00 for 560 ms and a success beep uses mode 0x01 for 150
 * ms.
 */
package com.p30;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.ex.trans.api.LcdExApi;

public class Buzzer implements BaseBuzzer {
    private static final String TAG = Buzzer.class.getCanonicalName();

    private final static char BEEP_ERROR_UC_MODE = 0x00;
    private final static char BEEP_OK_UC_MODE = 0x01;

    private static final short BEEP_ERROR_DURATION_MS = 560;
    private static final short BEEP_OK_DURATION_MS = 150;

    Buzzer() {
    }

    @Override
    public void beepError() {
        LcdExApi.BeefEx_Api(BEEP_ERROR_UC_MODE, BEEP_ERROR_DURATION_MS);
    }

    @Override
    public void beepSuccess() {
        LcdExApi.BeefEx_Api(BEEP_OK_UC_MODE, BEEP_OK_DURATION_MS);
    }
}
