// Stand-in: POS SDK contact card reader.
package com.pos.sdk.cardreader;

import com.sdk.stubs.devices.TestCard;

public class PosIccCardReader extends PosCardReader {
    boolean present() {
        return TestCard.inserted;
    }

    public int reset() {
        return detect() == 0 ? TestCard.atr.length : -1;
    }
}
