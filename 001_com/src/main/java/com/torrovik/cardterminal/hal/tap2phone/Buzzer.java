/*
 * Plays short success and error tones with Android's ToneGenerator on the alarm stream at volume
 * 100; the error tone lasts 560 ms and the success tone 150 ms.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import com.torrovik.cardterminal.hal.BaseBuzzer;

public class Buzzer implements BaseBuzzer {
    private static final int BEEP_OK_DURATION_MS = 150;
    private static final int BEEP_ERROR_DURATION_MS = 560;

    @Override
    public void beepError() {
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        toneGenerator.startTone(26, BEEP_ERROR_DURATION_MS);
        // Each beep creates its own ToneGenerator and releases it on the main looper once the
        // tone's duration has passed, so overlapping beeps never share a generator.
        new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, BEEP_ERROR_DURATION_MS);
    }

    @Override
    public void beepSuccess() {
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        toneGenerator.startTone(93, BEEP_OK_DURATION_MS);
        new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, BEEP_OK_DURATION_MS);
    }
}
