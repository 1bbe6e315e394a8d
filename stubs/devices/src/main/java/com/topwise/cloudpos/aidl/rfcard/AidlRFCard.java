// Stand-in: Topwise contactless reader over the TestCard.
package com.topwise.cloudpos.aidl.rfcard;

import android.os.RemoteException;

import com.sdk.stubs.devices.TestCard;

public class AidlRFCard {
    public static final int CPU_CARD = 0;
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
        return opened && TestCard.tapped;
    }

    public int getCardType() throws RemoteException {
        return CPU_CARD;
    }

    public byte[] reset(int cardType) throws RemoteException {
        return isExist() ? TestCard.atr.clone() : null;
    }

    public byte[] apduComm(byte[] apdu) throws RemoteException {
        return isExist() ? TestCard.exchange(apdu) : null;
    }
}
