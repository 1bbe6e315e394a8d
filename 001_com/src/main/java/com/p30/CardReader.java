/*
 * Drives three card readers through native wrappers: a contactless field, a chip slot addressed as
 * slot 0, and a magnetic stripe reader. enable opens the readers its flags select, and disable
 * closes the ones recorded then. The polling methods record the kind of card last seen, and
 * exchangeAPDU uses that record to pick both the APDU encoding and the reader that carries it.
 * Stripe reads keep only track 1, cut from the raw reader output.
 */
package com.p30;

import android.content.Context;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogFormatter;
import com.torrovik.utils.logger.Logger;
import com.bw.jni.util.tlv.HexUtil;
import com.ex.trans.api.IcExApi;
import com.ex.trans.api.MagCardExApi;
import com.ex.trans.api.PiccExApi;
import com.ex.trans.api.jni.C;
import com.ex.trans.api.struct.ApduResp;
import com.ex.trans.api.struct.ApduSend;

public class CardReader implements BaseCardReader {
    private static final String TAG = CardReader.class.getCanonicalName();

    /**
     * These hold the readers chosen by the last enable call; disable closes only these, and the
     * swipe and insert polls check them.
     */
    private boolean enableMagnetic;
    private boolean enableICC;
    private boolean enableCTLS;

    /**
     * Set by the polling methods and cleared only by disable; contactlessCard wins over iccCard
     * when exchangeAPDU picks a reader.
     */
    private boolean magneticCard;
    private boolean contactlessCard;
    private boolean iccCard;

    /**
     * Cleared on enable and disable; only track1 is ever filled, by readMagneticCard.
     */
    private byte[] track1;
    private byte[] track2;
    private byte[] track3;

    CardReader() {
    }


    @Override
    public void enable(Context context, boolean magnetic, boolean icc, boolean ctls) throws CardReaderException {
        enableMagnetic = magnetic;
        enableICC = icc;
        enableCTLS = ctls;

        track1 = null;
        track2 = null;
        track3 = null;

        // Readers open in a fixed order (contactless, then chip, then stripe), and the first
        // failure throws, so any later reader is not opened.
        int apiRet;
        if (enableCTLS) {
            apiRet = PiccExApi.PiccOpenEx_Api();
            if (apiRet != 0) {
                Logger.instance().e(TAG, "Error PiccOpenEx_Api() - " + apiRet);
                throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_OPEN);
            }
        }
        if (enableICC) {
            apiRet = resetICC();
            if (apiRet != 0) {
                Logger.instance().e(TAG, "Error resetICC() - " + apiRet);
                throw new CardReaderException(CardReaderErrors.ICC_CANNOT_OPEN);
            }
        }
        // the requested flag decides the open and is stored for the close
        if (magnetic) {
            apiRet = MagCardExApi.MagOpenEx_Api();
            if (apiRet != 0) {
                Logger.instance().e(TAG, "Error MagOpenEx_Api() - " + apiRet);
                throw new CardReaderException(CardReaderErrors.MAG_CANNOT_OPEN);
            }
        }
    }

    @Override
    public void disable() throws CardReaderException {
        // Card flags are cleared first, so a later exchangeAPDU cannot route to a card seen before
        // this call, even if a close below throws.
        this.magneticCard = false;
        this.contactlessCard = false;
        this.iccCard = false;

        track1 = null;
        track2 = null;
        track3 = null;

        int apiRet;
        if (enableCTLS) {
            // A failed contactless close throws before the chip power-off and the stripe close
            // run.
            apiRet = PiccExApi.PiccCloseEx_Api();
            if (apiRet != 0) {
                Logger.instance().e(TAG, "Error PiccCloseEx_Api() - " + apiRet);
                throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_CLOSE);
            }
        }
        if (enableICC) {
            IcExApi.IccPowerOffEx_Api(0);
        }
        if (enableMagnetic) {
            apiRet = MagCardExApi.MagCloseEx_Api();
            if (apiRet != 0) {
                Logger.instance().e(TAG, "Error MagCloseEx_Api() - " + apiRet);
                throw new CardReaderException(CardReaderErrors.MAG_CANNOT_CLOSE);
            }
        }
    }


    /**
     * These capability answers are fixed and do not follow the flags given to enable.
     */
    @Override
    public boolean isMagneticStripe() {
        return false;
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
        int apiRet;
        if (enableMagnetic) {
            apiRet = MagCardExApi.MagSwipedEx_Api();
            this.magneticCard = (apiRet == 0);
            return this.magneticCard;
        }
        return false;
    }

    @Override
    public boolean cardInserted() {
        int apiRet;
        if (enableICC) {
            apiRet = IcExApi.IccDetectEx_Api(0);
            this.iccCard = (apiRet == 0);
            return this.iccCard;
        }
        return false;
    }

    @Override
    public boolean ctlsCardTapped() {
        byte[] atr = new byte[8];
        byte[] serialNumber = new byte[16];

        // atr and serialNumber are only logged; the enable flag is not checked here, and a result
        // of 3 is logged as several cards conflicting.
        int apiRet = PiccExApi.PiccCheckEx_Api(0, atr, serialNumber);
        if (apiRet != 0) {
            if (apiRet == 3) {
                Logger.instance().e(TAG, "several cards conflict ");
            } else {
                Logger.instance().e(TAG, "detect error value:" + apiRet);
            }
            return false;
        } else {
            Logger.instance().i(TAG, "check success: cardType" + HexUtil.toHexString(atr));
            Logger.instance().i(TAG, "check success: serialNo" + HexUtil.toHexString(serialNumber));
            // From here on, exchangeAPDU sends through the contactless field and requests an Le
            // field, until disable clears this flag.
            this.contactlessCard = true;
            return true;
        }
    }

    @Override
    public boolean cardInside() {
        // Unlike cardInserted, this polls slot 0 even when the chip reader was not enabled.
        int apiRet = IcExApi.IccDetectEx_Api(0);
        this.iccCard = (apiRet == 0);
        return this.iccCard;
    }

    @Override
    public void readMagneticCard(BaseCardReader.MagneticCardInfo magCard) {
        if (magCard == null) return;

        int l;
        byte[] data = new byte[2048];
        byte[] len = new byte[2];
        // Only the 0x31 result is handled; any other result leaves magCard untouched.
        // C.lArry2short turns the two length bytes into the data length.
        int apiRet = MagCardExApi.MagReadEx_Api(data, len);
        if (apiRet == 0x31) {
            l = C.lArry2short(len);
            track1 = fromMagReadToTrack1(data, l);
            if (track1 == null) return;
            magCard.setTrack1(track1);
        }
    }

    @Override
    public int resetICC() throws CardReaderException {
        int apiRet;
        int timeout = 1;
        byte[] data = new byte[2048];
        byte[] len = new byte[2];
        // The bytes written to data and len are discarded; any non-zero result becomes -1 rather
        // than an exception.
        apiRet = IcExApi.IccInitEx_Api(0, timeout, data, len);
        if (apiRet == 0) {
            return 0;
        } else return -1;
    }

    @Override
    public int exchangeAPDU(APDUCommand apduCommand) {
        boolean addLeField = this.contactlessCard;
        byte[] send = apduCommand.buildArrayFromCommand(addLeField);

        int sendLength = send.length;

        ApduSend apdu = new ApduSend();
        ApduResp resp = new ApduResp();

        Logger.instance().d(TAG, "sendLength:" + sendLength + ",send:" + HexUtil.toHexString(send));

        //CLA INS P1 P2
        System.arraycopy(send, 0, apdu.Command, 0, 4);

        //CLA INS P1 P2
        if (sendLength == 4) {
            apdu.Lc = 0;
            apdu.Le = 0;
        }
        //CLA INS P1 P2 Le
        if (sendLength == 5) {
            apdu.Lc = 0;
            apdu.Le = (short) (send[4]);
        }
        //CLA INS P1 P2 Lc DATA...
        if (sendLength > 5) {
            // Example: 00 A4 04 00 07, seven data bytes, then 00 gives length 13; lc is 7, and 13
            // - 5 - 7 = 1 leaves one byte, so Le is send[12], which is 0.
            int lc = send[4] & 0xFF;
            apdu.Lc = (short) lc;
            System.arraycopy(send, 5, apdu.DataIn, 0, lc);
            //CLA INS P1 P2 Lc DATA... Le
            if (sendLength - 5 - lc > 0) {
                apdu.Le = (short) (send[5 + lc]);
            }
            //CLA INS P1 P2 Lc DATA... (no Le)
            else if (sendLength - 5 - lc == 0) {
                apdu.Le = 0;
            }
        }
        Logger.instance().d(TAG, apduCommand, new ApduLogFormatter(true));

        long startTime = System.nanoTime();
        // If neither card flag is set, no command is sent and resp is read as constructed.
        if (contactlessCard) {
            PiccExApi.PiccIsoCommandEx_Api(apdu, resp);
        } else if (iccCard) {
            IcExApi.IccIsoCommandEx_Api(0, apdu, resp);
        }
        long endTime = System.nanoTime();


        // The time covers only the native exchange, not the parsing above.
        apduCommand.setExecutionTime(endTime - startTime);

        // Any result other than 1 returns 1 and leaves the status words and output untouched.
        if (resp.getReadCardDataOk() != 1) {
            return 1;
        } else {
            apduCommand.setSwa(resp.getsWA());
            apduCommand.setSwb(resp.getsWB());
            apduCommand.setDataOutLen(resp.getLenOut());
            apduCommand.setDataOut(new byte[resp.getLenOut()]);
            System.arraycopy(resp.getDataOut(), 0, apduCommand.getDataOut(), 0, resp.getLenOut());// 收到命令回复数据
            return 0;
        }
    }

    @Override
    public void powerOffCard() {
        IcExApi.IccPowerOffEx_Api(0);
    }

    @Override
    public boolean isEnableContactlessReader(Context context) {
        return true;
    }

    @Override
    public void logApdu(APDUCommand apduCommand, boolean b) {

    }

    /**
     * Scans backward for the last two '^' bytes, then past the digits before them, and returns
     * data from the first non-digit up to len - 1, or null if fewer than two '^' appear. Example:
     * for the eight bytes X12^AB^C, the scan counts '^' at 6 and 3, passes 2 and 1, stops at X
     * with i at 0, and returns all eight bytes.
     */
    private byte[] fromMagReadToTrack1(byte[] data, int len) {
        int i;
        int separatorsFound = 0;
        // read the terminal data backward: first look for two '^' separators,
        // then keep going over the digits that precede them
        for (i = len - 1; i >= 0; i--) {
            if (separatorsFound < 2) {
                if (data[i] == 0x005E) separatorsFound++; //found the '^' char
            } else {
                // stop at the first character outside the range '0'-'9'
                if (data[i] < 0x0030 || data[i] > 0x0039) break;
            }
        }
        if (separatorsFound != 2) {
            return null;
        }
        byte[] result = new byte[len - i];
        System.arraycopy(data, i, result, 0, len - i);
        return result;
    }
}
