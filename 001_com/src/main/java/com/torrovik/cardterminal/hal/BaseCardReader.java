/*
 * Declares the card reader contract for magnetic stripe, contact chip (ICC) and contactless (CTLS)
 * cards. enable chooses which of the three are active. Detection methods report a swiped,
 * inserted, tapped or present card. Reading goes through readMagneticCard into a MagneticCardInfo,
 * or through resetICC and exchangeAPDU for a chip, with powerOffCard to cut the chip's power.
 * AtrData is a fixed buffer with a separate count of valid bytes.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;

import java.util.Arrays;

public interface BaseCardReader {

    /**
     * Result codes for int-returning calls: 0 means success and 1 means error.
     */
    int STATUS_ERROR = 1;
    int STATUS_SUCCESS = 0;

    void enable(Context context, boolean enableMagneticStripe, boolean enableICC, boolean enableCTLS) throws CardReaderException;

    void disable() throws CardReaderException;

    boolean isMagneticStripe();

    boolean isICC();

    boolean isCTLS();

    boolean magneticCardSwiped() throws CardReaderException;

    boolean cardInserted() throws CardReaderException;

    boolean ctlsCardTapped() throws CardReaderException;

    boolean cardInside() throws CardReaderException;

    void readMagneticCard(BaseCardReader.MagneticCardInfo magneticCardInfo) throws CardReaderException;

    int resetICC() throws CardReaderException;

    int exchangeAPDU(APDUCommand apduCommand) throws CardReaderException;

    void powerOffCard() throws CardReaderException;

    boolean isEnableContactlessReader(Context context);

    class MagneticCardInfo {
        private static final int MAX_TRACK1 = 120;
        private static final int MAX_TRACK2 = 40;
        private static final int MAX_TRACK3 = 180;

        /**
         * The tracks live in fixed buffers of 120, 40 and 180 bytes. The getters return these
         * internal arrays themselves, not copies.
         */
        private byte[] track1 = new byte[MAX_TRACK1];
        private byte[] track2 = new byte[MAX_TRACK2];
        private byte[] track3 = new byte[MAX_TRACK3];

        public MagneticCardInfo() {
            clear();
        }

        public byte[] getTrack1() {
            return track1;
        }

        public byte[] getTrack2() {
            return track2;
        }

        public byte[] getTrack3() {
            return track3;
        }

        public void setTrack1(byte[] track1) {
            // Input longer than the buffer is truncated to it. Shorter input overwrites only its
            // own length and leaves older bytes after it; for example, 30 bytes into track1 leave
            // bytes 30-119 untouched.
            if (track1.length <= MAX_TRACK1) {
                System.arraycopy(track1, 0, this.track1, 0, track1.length);
            } else {
                System.arraycopy(track1, 0, this.track1, 0, this.track1.length);
            }
        }

        public void setTrack2(byte[] track2) {
            if (track2.length <= MAX_TRACK2) {
                System.arraycopy(track2, 0, this.track2, 0, track2.length);
            } else {
                System.arraycopy(track2, 0, this.track2, 0, this.track2.length);
            }
        }

        public void setTrack3(byte[] track3) {
            if (track3.length <= MAX_TRACK3) {
                System.arraycopy(track3, 0, this.track3, 0, track3.length);
            } else {
                System.arraycopy(track3, 0, this.track3, 0, this.track3.length);
            }
        }

        /**
         * Replaces all three arrays with zeroed ones rather than wiping them in place, so arrays
         * handed out earlier by the getters keep their old content.
         */
        public void clear() {
            track1 = new byte[MAX_TRACK1];
            track2 = new byte[MAX_TRACK2];
            track3 = new byte[MAX_TRACK3];
        }

        @Override
        public String toString() {
            // Prints whole buffers, trailing zeros included, because no track length is kept.
            return "BaseCardReader.MagneticCardInfo(track1=" + Arrays.toString(this.getTrack1()) + ", track2=" + Arrays.toString(this.getTrack2()) + ", track3=" + Arrays.toString(this.getTrack3()) + ")";
        }
    }

    @SuppressWarnings({"ArrayPrimitive", "RedundantSuppression"})
    class AtrData {
        private static final int MAX_ATR_LEN = 33;

        // Fixed at 33 bytes. length says how many leading bytes are valid and is not checked
        // against the buffer size.
        private byte[] atrData = new byte[MAX_ATR_LEN];

        private int length;

        public byte[] getAtrData() { return atrData; }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }
    }

    void logApdu(APDUCommand command, boolean isRequest);

}
