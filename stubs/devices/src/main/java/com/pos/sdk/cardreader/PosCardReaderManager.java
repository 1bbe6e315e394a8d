// Stand-in: POS SDK card reader manager.
package com.pos.sdk.cardreader;

import android.content.Context;

public class PosCardReaderManager {
    private static final PosCardReaderManager instance = new PosCardReaderManager();
    private final PosIccCardReader icc = new PosIccCardReader();
    private final PosPiccCardReader picc = new PosPiccCardReader();
    private final PosMagCardReader mag = new PosMagCardReader();

    public static PosCardReaderManager getDefault(Context context) {
        return instance;
    }

    public PosIccCardReader getIccCardReader() { return icc; }
    public PosPiccCardReader getPiccCardReader() { return picc; }
    public PosMagCardReader getMagCardReader() { return mag; }
}
