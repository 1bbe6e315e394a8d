// Stand-in: Topwise magnetic stripe reader; a search answers at once with the TestCard tracks if it is swiped
// (a swipe without track 2 is a failed read).
package com.topwise.cloudpos.aidl.magcard;

import android.os.RemoteException;

import com.sdk.stubs.devices.TestCard;

public class AidlMagCard {
    private MagCardListener listener;

    public boolean open() throws RemoteException {
        return true;
    }

    public void stopSearch() throws RemoteException {
        MagCardListener l = listener;
        listener = null;
        if (l != null) l.onCanceled();
    }

    public void searchCard(int timeout, MagCardListener listener) throws RemoteException {
        if (TestCard.swiped && TestCard.track2 == null) {
            listener.onGetTrackFail();
        } else if (TestCard.swiped) {
            listener.onSuccess(new TrackData(TestCard.track1, TestCard.track2, TestCard.track3));
        } else {
            this.listener = listener;
        }
    }
}
