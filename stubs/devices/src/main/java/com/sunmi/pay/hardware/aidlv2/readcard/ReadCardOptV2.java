// Stand-in: SUNMI card reader over the TestCard; checkCard reports a present test card at once.
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.Bundle;
import android.os.RemoteException;

import com.sdk.stubs.devices.Hex;
import com.sdk.stubs.devices.TestCard;
import com.sunmi.pay.hardware.aidl.AidlConstants.CardType;

public class ReadCardOptV2 {
    private int powered;

    /**
     * This stub ignores the timeout and never calls back when no requested card is present, where
     * the SUNMI service waits for a card up to the timeout.
     */
    public void checkCard(int cardType, CheckCardCallbackV2 callback, int timeout) throws RemoteException {
        Bundle info = new Bundle();
        if ((cardType & CardType.IC.getValue()) != 0 && TestCard.inserted) {
            powered = CardType.IC.getValue();
            info.putInt("cardType", powered);
            info.putString("atr", Hex.toString(TestCard.atr));
            callback.findICCardEx(info);
        } else if ((cardType & CardType.NFC.getValue()) != 0 && TestCard.tapped) {
            powered = CardType.NFC.getValue();
            info.putInt("cardType", powered);
            callback.findRFCardEx(info);
        } else if ((cardType & CardType.MAGNETIC.getValue()) != 0 && TestCard.swiped) {
            info.putInt("cardType", CardType.MAGNETIC.getValue());
            info.putString("TRACK1", TestCard.track1);
            info.putString("TRACK2", TestCard.track2);
            info.putString("TRACK3", TestCard.track3);
            callback.findMagCard(info);
        }
    }

    public void cancelCheckCard() throws RemoteException {
    }

    public void cardOff(int cardType) throws RemoteException {
        powered = 0;
    }

    public int transmitApdu(int cardType, byte[] apdu, byte[] out) throws RemoteException {
        boolean present = (cardType == CardType.IC.getValue() && TestCard.inserted)
                || (cardType == CardType.NFC.getValue() && TestCard.tapped);
        if (powered == 0 || !present) return -1;
        byte[] answer = TestCard.exchange(apdu);
        System.arraycopy(answer, 0, out, 0, answer.length);
        return answer.length;
    }
}
