// Stand-in: SUNMI PIN entry listener.
package com.sunmi.pay.hardware.aidlv2.pinpad;

import android.os.RemoteException;

public interface PinPadListenerV2 {
    void onConfirm(byte[] pinBlock) throws RemoteException;
    void onCancel() throws RemoteException;
    void onError(int code) throws RemoteException;

    abstract class Stub implements PinPadListenerV2 {
    }
}
