/*
 * Prints receipt text by queueing each line on the printer binder as styled text or an image, then
 * starting one print job. print() splits the text into lines and picks a style or image source
 * from each line's first character. It calls beginPrint once at the end, and the listener clears
 * printInProgress when the job finishes or fails. open() and close() toggle a flag that makes
 * print() return without printing.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.basewin.services.PrinterBinder;
import com.basewin.services.PrinterListener;
import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.cardterminal.hal.utils.BitmapUtils;
import com.torrovik.utils.logger.Logger;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receipt lines are separated by "\r\n". A leading '!' or '&' prints the line bold, '#' large,
 * '~name' prints the image conffiles/name and '$data' a base64 image.
 */
public class CheckPrinter implements BaseCheckPrinter {

    private static final String TAG = CheckPrinter.class.getCanonicalName();

    private static final int FONT_NORMAL = 24;
    private static final int FONT_LARGE = 40;

    private final PrinterBinder printer;
    /**
     * Set before queueing and cleared only by the print listener, so it stays true from the call
     * to print() until the printer reports back.
     */
    private final AtomicBoolean printInProgress = new AtomicBoolean(false);
    /**
     * True after close(); print() then returns at once without error or output.
     */
    private boolean isStop = false;

    public CheckPrinter(PrinterBinder printer) {
        this.printer = printer;
    }

    @Override
    public void print(Context context, String text) throws PrintException {
        if (isStop) {
            return;
        }
        // The null check comes after the stop check, so a closed printer with no binder still
        // returns quietly.
        if (printer == null) {
            throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
        }
        printInProgress.set(true);
        // A limit of -1 keeps trailing empty strings, so "a\r\nb\r\n" yields "a", "b" and "", and
        // the receipt ends with a blank line. A null text throws NullPointerException here.
        for (String line : text.split("\r\n", -1)) {
            if (line.isEmpty()) {
                printer.printText("\n", FONT_NORMAL, false);
                continue;
            }
            char mark = line.charAt(0);
            if (mark == '~') {
                // The name after '~' has any further '~' removed and is trimmed; a missing file is
                // skipped without error.
                File file = new File(context.getFilesDir().getAbsolutePath() + "/conffiles/" + line.substring(1).replace("~", "").trim());
                if (file.exists()) {
                    printer.printImage(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }
            } else if (mark == '$') {
                // If the base64 payload does not decode to a bitmap, the line is dropped.
                Bitmap bitmap = BitmapUtils.initFromBase64(line.substring(1).replace("$", "").trim());
                if (bitmap != null) {
                    printer.printImage(bitmap);
                }
            } else if (mark == '!' || mark == '&') {
                // The marker character is removed; '!' and '&' both print bold at the normal size.
                printer.printText(line.substring(1) + "\n", FONT_NORMAL, true);
            } else if (mark == '#') {
                printer.printText(line.substring(1) + "\n", FONT_LARGE, true);
            } else {
                printer.printText(line + "\n", FONT_NORMAL, false);
            }
        }
        // Lines are only queued until this call; print() returns before printing ends, and callers
        // poll printInProgress() to wait.
        printer.beginPrint(new PrinterListener() {
            @Override
            public void onFinish() {
                printInProgress.set(false);
            }

            @Override
            public void onError(int errorCode, String detail) {
                // The error is only logged, not thrown, because print() has already returned by
                // the time this callback runs.
                Logger.instance().e(TAG, "print error " + errorCode + ": " + detail);
                printInProgress.set(false);
            }
        });
    }

    @Override
    public boolean printInProgress() {
        return printInProgress.get();
    }

    @Override
    public boolean isPaperMissing() {
        // Always reports paper present, whatever the hardware state.
        return false;
    }

    @Override
    public void open() {
        isStop = false;
    }

    @Override
    public void close() {
        isStop = true;
    }
}
