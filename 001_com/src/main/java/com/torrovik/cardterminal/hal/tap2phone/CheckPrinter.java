/*
 * Implements the printer interface with no output: print discards the text, open and close do
 * nothing, and it never reports a job in progress or missing paper.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.content.Context;

import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;

public class CheckPrinter implements BaseCheckPrinter {
    @Override
    public void print(Context context, String text) throws PrintException {
    }

    @Override
    public boolean printInProgress() {
        return false;
    }

    @Override
    public boolean isPaperMissing() {
        return false;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }
}
