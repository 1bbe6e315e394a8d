// Stand-in: Basewin printer; printed text goes to the stand-in Paper.
package com.basewin.services;

import android.graphics.Bitmap;

import com.sdk.stubs.devices.Paper;

public class PrinterBinder {
    public void printText(String text, int fontSize, boolean bold) {
        Paper.print(text);
    }

    public void printImage(Bitmap bitmap) {
        Paper.image();
    }

    public void beginPrint(PrinterListener listener) {
        listener.onFinish();
    }
}
