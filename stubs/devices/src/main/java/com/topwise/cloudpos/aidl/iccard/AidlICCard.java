// Stand-in: Topwise contact card reader over the TestCard.
package com.topwise.cloudpos.aidl.iccard;

import android.os.RemoteException;

import com.sdk.stubs.devices.TestCard;

public class AidlICCard {
    private boolean opened;

    public boolean open() throws RemoteException {
        opened = true;
        return true;
    }

    public boolean close() throws RemoteException {
        opened = false;
        return true;
    }

    public boolean isExist() throws RemoteException {
        return opened && TestCard.inserted;
    }

    public byte[] reset(int mode) throws RemoteException {
        return isExist() ? TestCard.atr.clone() : null;
    }

    public byte[] apduComm(byte[] apdu) throws RemoteException {
        return isExist() ? TestCard.exchange(apdu) : null;
    }
}
