// Stand-in: POS SDK contactless card reader.
package com.pos.sdk.cardreader;

import com.sdk.stubs.devices.TestCard;

public class PosPiccCardReader extends PosCardReader {
    boolean present() {
        return TestCard.tapped;
    }
}
