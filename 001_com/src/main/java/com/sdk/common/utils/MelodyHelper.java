/*
 * Plays a sound chosen by a string code. It uses a buzzer beep for fixed codes, or a media file of
 * that name from "conffiles" when the file exists.
 */
package com.sdk.common.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;

import java.io.File;

public class MelodyHelper {
    private static final String TAG = MelodyHelper.class.getCanonicalName();

    /**
     * "0" and "100" always beep, even if a file with that name exists. str must not be null,
     * because equals is called on it.
     */
    public static void onPlay(String str, Context context) {
        if (str.equals("0")){
            AbstractTerminal.getInstance().getBuzzer().beepSuccess();
            return;
        }
        if (str.equals("100")){
            AbstractTerminal.getInstance().getBuzzer().beepError();
            return;
        }
        // A non-numeric name with no file is only logged. For example, "250" with no file produces
        // no sound.
        File file = FilesUtils.getFile(context, "conffiles", str);
        if (file == null) {
            // No melody file: codes below 100 beep success, 100..199 beep error, others are silent
            try {
                int index = Integer.parseInt(str);
                if (index < 100) {
                    AbstractTerminal.getInstance().getBuzzer().beepSuccess();
                }
                else if (index < 200) {
                    AbstractTerminal.getInstance().getBuzzer().beepError();
                }
            } catch (NumberFormatException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // The player releases itself when playback completes, so the caller does not need to
            // keep a reference to it.
            MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(file.getAbsolutePath()));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        }
    }
}
