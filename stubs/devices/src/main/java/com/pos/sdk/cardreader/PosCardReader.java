// Stand-in: POS SDK card reader base over the TestCard (detect 0 = card there).
package com.pos.sdk.cardreader;

import com.pos.sdk.utils.PosByteArray;
import com.sdk.stubs.devices.TestCard;

import java.util.Arrays;

public abstract class PosCardReader {
    private boolean opened;

    abstract boolean present();

    public int open() {
        if (opened) return -1;
        opened = true;
        return 0;
    }

    public int close() {
        if (!opened) return -1;
        opened = false;
        return 0;
    }

    public int detect() {
        return opened && present() ? 0 : -1;
    }

    public int transmitApdu(byte[] apdu, PosByteArray rep, PosByteArray sw) {
        if (detect() != 0) return -1;
        byte[] answer = TestCard.exchange(apdu);
        rep.buffer = Arrays.copyOf(answer, answer.length - 2);
        rep.len = answer.length - 2;
        sw.buffer = Arrays.copyOfRange(answer, answer.length - 2, answer.length);
        sw.len = 2;
        return 0;
    }
}
