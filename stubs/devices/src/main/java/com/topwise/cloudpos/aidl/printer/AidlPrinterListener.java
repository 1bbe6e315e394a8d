// Stand-in: Topwise printer listener.
package com.topwise.cloudpos.aidl.printer;

import android.os.RemoteException;

public interface AidlPrinterListener {
    void onPrintFinish() throws RemoteException;
    void onError(int error) throws RemoteException;

    /**
     * Unlike AIDL Stubs, no Binder.
     */
    abstract class Stub implements AidlPrinterListener {
    }
}
