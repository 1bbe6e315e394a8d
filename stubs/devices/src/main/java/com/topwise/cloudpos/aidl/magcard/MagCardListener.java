// Stand-in: Topwise magnetic stripe search listener.
package com.topwise.cloudpos.aidl.magcard;

import android.os.RemoteException;

public interface MagCardListener {
    void onTimeout() throws RemoteException;
    void onSuccess(TrackData trackData) throws RemoteException;
    void onGetTrackFail() throws RemoteException;
    void onError(int error) throws RemoteException;
    void onCanceled() throws RemoteException;

    /**
     * Not a Binder, unlike an AIDL-generated Stub.
     */
    abstract class Stub implements MagCardListener {
    }
}
