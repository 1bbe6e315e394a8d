// Stand-in: Topwise PIN entry listener.
package com.topwise.cloudpos.aidl.pinpad;

import android.os.RemoteException;

public interface GetPinListener {
    void onConfirmInput(byte[] pinBlock) throws RemoteException;
    void onCancelKeyPress() throws RemoteException;
    void onError(int errorCode) throws RemoteException;

    /**
     * Not a Binder, unlike generated AIDL Stubs.
     */
    abstract class Stub implements GetPinListener {
    }
}
