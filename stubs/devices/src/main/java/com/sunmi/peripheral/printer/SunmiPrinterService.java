// Stand-in: SUNMI inner printer; text of a buffered print reaches the stand-in Paper when the buffer is committed.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.sdk.stubs.devices.Paper;

public class SunmiPrinterService {
    private StringBuilder buffer;
    private int images;

    public void enterPrinterBuffer(boolean clean) throws RemoteException {
        if (buffer == null || clean) {
            buffer = new StringBuilder();
            images = 0;
        }
    }

    public void exitPrinterBufferWithCallback(boolean commit, InnerResultCallbcak callback) throws RemoteException {
        if (commit && buffer != null) {
            Paper.print(buffer.toString());
            for (int i = 0; i < images; i++) Paper.image();
        }
        buffer = null;
        if (callback != null) callback.onPrintResult(0, "Transaction print successful!");
    }

    public int getPrinterPaper() throws RemoteException {
        return 1;
    }

    /**
     * This stub drops the data and never calls the callback, unlike SUNMI, which sends the raw
     * bytes to the printer.
     */
    public void sendRAWData(byte[] data, InnerResultCallbcak callback) throws RemoteException {
    }

    public void printBitmap(Bitmap bitmap, InnerResultCallbcak callback) throws RemoteException {
        if (buffer != null) images++;
        else Paper.image();
    }

    public void printTextWithFont(String text, String typeface, float fontSize, InnerResultCallbcak callback) throws RemoteException {
        if (buffer != null) {
            buffer.append(text);
        } else {
            Paper.print(text);
            if (callback != null) callback.onRunResult(true);
        }
    }
}
