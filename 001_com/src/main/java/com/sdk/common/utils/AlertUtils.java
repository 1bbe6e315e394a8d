/*
 * Builds an error dialog for a crypto device exception, with the exception message passed through
 * Translator. The dialog is returned unshown, so the caller must call show; OK cancels it, and
 * because it is cancelable, back also dismisses it.
 */
package com.sdk.common.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.sdk.common.Translator;

public class AlertUtils {
    public static AlertDialog errorCryptoDevice(Context context, CryptoDeviceException exception) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder
            .setTitle("CardReaderException")
            .setMessage(Translator.getInstance().get(exception.getMessage()))
            .setNegativeButton(
                    "OK", (dialog, id) -> dialog.cancel()
            )
            .setCancelable(true);

        return builder.create();
    }
}
