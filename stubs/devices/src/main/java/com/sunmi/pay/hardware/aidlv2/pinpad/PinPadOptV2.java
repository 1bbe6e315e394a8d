// Stand-in: SUNMI PIN pad; the PIN typed is SoftPed.pin, the block is made with the key in the given slot.
package com.sunmi.pay.hardware.aidlv2.pinpad;

import android.os.RemoteException;

import com.sdk.stubs.devices.SoftPed;

public class PinPadOptV2 {
    public void initPinPad(int keyIndex, String pan, PinPadListenerV2 listener) throws RemoteException {
        byte[] block = SoftPed.pinBlock(200 + keyIndex, pan);
        if (block != null) listener.onConfirm(block);
        else listener.onCancel();
    }

    public int cancelInputPin() throws RemoteException {
        return 0;
    }
}
