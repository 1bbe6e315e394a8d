// Stand-in: SUNMI card detection callback.
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.Bundle;
import android.os.RemoteException;

public interface CheckCardCallbackV2 {
    void findMagCard(Bundle bundle) throws RemoteException;
    void findICCard(String atr) throws RemoteException;
    void findRFCard(String uuid) throws RemoteException;
    void onError(int code, String message) throws RemoteException;
    void findICCardEx(Bundle info) throws RemoteException;
    void findRFCardEx(Bundle info) throws RemoteException;
    void onErrorEx(Bundle info) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one is not a Binder.
     */
    abstract class Stub implements CheckCardCallbackV2 {
    }
}
