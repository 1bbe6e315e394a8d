/*
 * Declares a printer that prints a named file, reports whether printing is running or paper is
 * missing, and opens and closes.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.printer.PrintException;

public interface BaseCheckPrinter {

    void print(Context context, String filename) throws PrintException;

    boolean printInProgress();

    boolean isPaperMissing();

    void open();

    void close();

}
