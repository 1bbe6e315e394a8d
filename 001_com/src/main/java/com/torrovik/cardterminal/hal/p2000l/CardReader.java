/*
 * Drives the terminal's contactless, chip and magnetic stripe readers, obtained from
 * PosCardReaderManager, behind the BaseCardReader interface. enable opens the requested readers
 * and disable closes them. In between, the detect methods poll a reader and record in shared flags
 * which kind of card was found. exchangeAPDU reads those flags to pick the reader for a command,
 * so a successful ctlsCardTapped or cardInserted call must come before it. The swipe check caches
 * track data that readMagneticCard later copies out, and negative SDK results or
 * NullPointerExceptions from a reader become a CardReaderException with a reader-specific error.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogFormatter;
import com.torrovik.utils.logger.Logger;
import com.basewin.define.ApduResult;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.utils.PosByteArray;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CardReader implements BaseCardReader {
    private static final String TAG = CardReader.class.getCanonicalName();
    /**
     * Value detect returns when a card is present; every detection check compares against it.
     */
    private static final int CARD_DETECTED = 0;
    private PosMagCardReader magnCardReader;
    private PosIccCardReader iccCardReader;
    private PosPiccCardReader ctlsCardReader;
    /**
     * Reader set saved by enable; disable and the detect methods act on a reader only when its
     * flag is set and its instance is non-null.
     */
    private boolean enableMagnetic, enableICC, enableCTLS;
    /**
     * Set by the last detect call of each kind and cleared by disable; exchangeAPDU uses
     * contactlessCard and iccCard to choose the reader.
     */
    private boolean contactlessCard, magneticCard, iccCard;
    /**
     * Cached by magneticCardSwiped and cleared only by enable and disable.
     */
    private byte[] track1, track2, track3;

    private static final int TRACK1_INDEX = 1;
    private static final int TRACK2_INDEX = 2;
    private static final int TRACK3_INDEX = 3;
    private static final int APDU_EXCHANGE_STATUS_SUCCESS = 0;

    @Override
    public void enable(Context context, boolean magnetic, boolean icc, boolean ctls) throws CardReaderException {
        try {
            // Creates a log file in a TORROVIK.POS folder under external storage, named from the
            // current date in month.day.year form with a .log suffix; any failure here is only
            // logged, so reader setup still runs.
            DateFormat dateFormat;
            dateFormat = new SimpleDateFormat("MM.dd.yyyy");
            File myDir = new File(Environment.getExternalStorageDirectory(), "TORROVIK.POS");
            if(!myDir.exists()) myDir.mkdirs();
            File file = new File(myDir, dateFormat.format(new Date()) + ".log");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    file.setWritable(true);
                } catch (Exception ex) {
                    Logger.instance().e(TAG, Log.getStackTraceString(ex));
                }
            }
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }

        // The flags are stored before any reader is opened, so disable later considers every
        // requested reader that was obtained, even if enable stopped early with an exception.
        this.enableMagnetic = magnetic;
        this.enableICC = icc;
        this.enableCTLS = ctls;
        this.track1 = null;
        this.track2 = null;
        this.track3 = null;
        int result;

        // enable contactless
        if (ctls) {
            ctlsCardReader = PosCardReaderManager.getDefault(context).getPiccCardReader();
            if (ctlsCardReader != null) {
                try {
                    result = ctlsCardReader.open();
                    // A negative open result is reported as the reader being already opened.
                    if (result < 0)
                        throw new CardReaderException(CardReaderErrors.CTLS_ALREADY_OPENED);
                } catch (NullPointerException ex) {
                    Logger.instance().e(TAG, Log.getStackTraceString(ex));
                    throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_OPEN);
                }
            }
        }

        // enable ICC
        if (icc) {
            iccCardReader = PosCardReaderManager.getDefault(context).getIccCardReader();
            if (iccCardReader != null) {
                try {
                    result = iccCardReader.open();
                    if (result < 0)
                        throw new CardReaderException(CardReaderErrors.ICC_ALREADY_OPENED);
                } catch (NullPointerException ex) {
                    Logger.instance().e(TAG, Log.getStackTraceString(ex));
                    throw new CardReaderException(CardReaderErrors.ICC_CANNOT_OPEN);
                }
            }
        }

        // enable magnetic
        if (magnetic) {
            magnCardReader = PosCardReaderManager.getDefault(context).getMagCardReader();
            if (magnCardReader != null) {
                try {
                    result = magnCardReader.open();
                    if (result < 0)
                        throw new CardReaderException(CardReaderErrors.MAG_ALREADY_OPENED);
                } catch (NullPointerException ex) {
                    Logger.instance().e(TAG, Log.getStackTraceString(ex));
                    throw new CardReaderException(CardReaderErrors.MAG_CANNOT_OPEN);
                }
            }
        }
    }

    @Override
    public void disable() throws CardReaderException {
        // State is reset before any close, so the flags and tracks are cleared even if a close
        // below throws.
        this.contactlessCard = false;
        this.magneticCard = false;
        this.iccCard = false;
        this.track1 = null;
        this.track2 = null;
        this.track3 = null;
        int result;

        // disable contactless
        if (ctlsCardReader != null && enableCTLS) {
            try {
                result = ctlsCardReader.close();
                if (result < 0) throw new CardReaderException(CardReaderErrors.CTLS_NOT_OPENED);
            } catch (NullPointerException ex) {
                Logger.instance().e(TAG, Log.getStackTraceString(ex));
                throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_CLOSE);
            }
        }

        // disable ICC
        if (iccCardReader != null && enableICC) {
            try {
                result = iccCardReader.close();
                if (result < 0) throw new CardReaderException(CardReaderErrors.ICC_NOT_OPENED);
            } catch (NullPointerException ex) {
                Logger.instance().e(TAG, Log.getStackTraceString(ex));
                throw new CardReaderException(CardReaderErrors.ICC_CANNOT_CLOSE);
            }
        }

        // disable magnetic
        if (magnCardReader != null && enableMagnetic) {
            try {
                result = magnCardReader.close();
                if (result < 0) throw new CardReaderException(CardReaderErrors.MAG_NOT_OPENED);
            } catch (NullPointerException ex) {
                Logger.instance().e(TAG, Log.getStackTraceString(ex));
                throw new CardReaderException(CardReaderErrors.MAG_CANNOT_CLOSE);
            }
        }
    }

    @Override
    public boolean isMagneticStripe() {
        return true;
    }

    @Override
    public boolean isICC() {
        return true;
    }

    @Override
    public boolean isCTLS() {
        return true;
    }

    @Override
    public boolean magneticCardSwiped() {
        // Track data is read only on a detected swipe; a failed detect sets magneticCard to false
        // but leaves earlier tracks in place.
        if (this.enableMagnetic && magnCardReader != null) {
            magneticCard = (magnCardReader.detect() == CARD_DETECTED);
            if (magneticCard) {
                track1 = magnCardReader.getTraceData(TRACK1_INDEX);
                track2 = magnCardReader.getTraceData(TRACK2_INDEX);
                track3 = magnCardReader.getTraceData(TRACK3_INDEX);
            }
            return magneticCard;
        }
        return false;
    }

    @Override
    public boolean cardInserted() {
        if (this.enableICC && iccCardReader != null) {
            // The result is stored in iccCard so that a following exchangeAPDU routes through the
            // chip reader.
            iccCard = (iccCardReader.detect() == CARD_DETECTED);
            return iccCard;
        }
        return false;
    }

    @Override
    public boolean ctlsCardTapped() {
        if (this.enableCTLS && ctlsCardReader != null) {
            // Stored in contactlessCard, which makes exchangeAPDU build commands in contactless
            // form and use this reader ahead of the chip reader.
            contactlessCard = (ctlsCardReader.detect() == CARD_DETECTED);
            return contactlessCard;
        }
        return false;
    }

    @Override
    public boolean cardInside() {
        // Unlike cardInserted, this ignores enableICC and leaves iccCard untouched, so it does not
        // change APDU routing.
        return iccCardReader != null && iccCardReader.detect() == CARD_DETECTED;
    }

    @Override
    public void powerOffCard() {
        // not implemented
    }

    @Override
    public void readMagneticCard(MagneticCardInfo pci) {
        // Copies only non-null tracks, so the fields of pci for missing tracks keep their prior
        // values.
        if (pci == null) return;
        if (track1 != null) {
            pci.setTrack1(track1);
        }
        if (track2 != null) {
            pci.setTrack2(track2);
        }
        if (track3 != null) {
            pci.setTrack3(track3);
        }
    }

    @Override
    public int resetICC() throws CardReaderException {
        int result;
        // Returns the non-negative reset result, throws on a negative one, and returns -1 without
        // any call when no ICC reader was obtained.
        if (iccCardReader != null) {
            try {
                result = iccCardReader.reset();
                if (result < 0) throw new CardReaderException(CardReaderErrors.ICC_NOT_OPENED);

            } catch (NullPointerException ex) {
                Logger.instance().e(TAG, Log.getStackTraceString(ex));
                throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
            }
            return result;
        }
        return -1;
    }

    @Override
    public boolean isEnableContactlessReader(Context context) {
        return false;
    }

    @Override
    public int exchangeAPDU(APDUCommand cmd) {
        // The contactless flag is passed to buildArrayFromCommand, so the command bytes depend on
        // whether the last tap was detected.
        boolean transmitWithLE = this.contactlessCard;
        byte[] buff = cmd.buildArrayFromCommand(transmitWithLE);
        ApduResult result = new ApduResult(new PosByteArray(), new PosByteArray());
        // Stays 1 when neither flag selects a reader, so no command is sent and the method reports
        // failure.
        int returnValue = 1;
        logApdu(cmd, true);
        // Only the transmit call is timed, and the elapsed nanoseconds are stored on the command.
        long s = System.nanoTime();
        // Contactless wins when both flags are set.
        if (this.contactlessCard && ctlsCardReader != null) {
            returnValue = ctlsCardReader.transmitApdu(buff, result.getRep(), result.getSw());
        } else if (this.iccCard && iccCardReader != null) {
            returnValue = iccCardReader.transmitApdu(buff, result.getRep(), result.getSw());
        }
        long e = System.nanoTime();
        cmd.setExecutionTime((e - s));

        if (returnValue == APDU_EXCHANGE_STATUS_SUCCESS) {
            if (result.getSw() != null) {
                // Status bytes map by position: a two-byte status sets swa from buffer[0] and swb
                // from buffer[1], and a one-byte status sets only swa.
                if (result.getSw().len >= 1) {
                    cmd.setSwa(result.getSw().buffer[0]);
                }
                if (result.getSw().len >= 2) {
                    cmd.setSwb(result.getSw().buffer[1]);
                }
            }

            if (result.getRep() != null && result.getRep().len > 0) {
                cmd.setDataOutLen(result.getRep().len);

                // dataIn becomes a 256-byte buffer with the sent data at its start, and dataOut
                // gets a fresh 256-byte buffer; the sent data and the response must each fit in
                // 256 bytes, or arraycopy throws. For example, a 10-byte response sets dataOutLen
                // to 10 and fills dataOut[0..9].
                byte[] dataIn = new byte[256];
                if (cmd.getDataIn() != null)
                    System.arraycopy(cmd.getDataIn(), 0, dataIn, 0, cmd.getDataIn().length);

                cmd.setDataIn(dataIn);
                cmd.setDataOut(new byte[256]);
                System.arraycopy(result.getRep().buffer, 0, cmd.getDataOut(), 0, result.getRep().len);
            }
            // Le is reset to 0 after every successful exchange.
            cmd.setLe(0);
            returnValue = APDU_EXCHANGE_STATUS_SUCCESS;
        } else {
            returnValue = 1;
        }
        // The command is logged once before sending as a request, and again here as a response
        // with the results filled in.
        logApdu(cmd, false);
        return returnValue;
    }

    @Override
    public void logApdu(APDUCommand command, boolean isRequestLog) {
        Logger.instance().d(TAG, command, new ApduLogFormatter(isRequestLog));
    }
}
