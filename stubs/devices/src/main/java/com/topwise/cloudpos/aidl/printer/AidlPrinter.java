// Stand-in: Topwise printer; queued images go to the stand-in Paper (as their template text) when the queue is printed.
package com.topwise.cloudpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.sdk.stubs.devices.Paper;

import java.util.ArrayList;
import java.util.List;

public class AidlPrinter {
    private final List<Bitmap> queue = new ArrayList<>();

    public void addRuiImage(Bitmap bitmap, int offset) throws RemoteException {
        queue.add(bitmap);
    }

    public void printRuiQueue(AidlPrinterListener listener) throws RemoteException {
        for (Bitmap bitmap : queue) {
            String text = PrintTemplate.textOf(bitmap);
            if (text != null) Paper.print(text);
            else Paper.image();
        }
        queue.clear();
        listener.onPrintFinish();
    }
}
