// Stand-in: POS SDK magnetic stripe reader (tracks 1-3 of the TestCard).
package com.pos.sdk.cardreader;

import com.sdk.stubs.devices.TestCard;

public class PosMagCardReader extends PosCardReader {
    boolean present() {
        return TestCard.swiped;
    }

    public byte[] getTraceData(int track) {
        String data = track == 1 ? TestCard.track1 : track == 2 ? TestCard.track2 : TestCard.track3;
        return data.getBytes();
    }
}
