// Stand-in for the native "ReadCard" EMV kernel: reads the card through the terminal's card reader, the PIN through its crypto device.
package stubs.natives.readcard;

import android.content.Context;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;
import com.sdk.common.AbstractLogic;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.terminal.BeginEmvTransactionMessage;
import com.sdk.common.messages.terminal.BeginOfflineTrxMessage;
import com.sdk.common.messages.terminal.CompleteEmvTransactionMessage;
import com.sdk.common.messages.terminal.EnterPinMessage;
import com.sdk.common.messages.terminal.ReadCardMessage;
import com.sdk.common.ui.FormResult;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * What the kernel does here: wait for a swipe, an inserted or a tapped card; read the tracks, or
 * select the payment application and read its records; take the PIN from the crypto device; ask
 * the card for its cryptograms (GENERATE AC). Whatever the card does not answer stays empty.
 */
public final class EmvKernel {

    private static final String OK = ErrorCode.CommonErrors.ERROR_OK.code();
    private static final String CANCELLED = ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code();
    private static final String TIMEOUT = ErrorCode.CommonErrors.ERROR_USER_TIMEOUT.code();
    private static final String PROCESSING = ErrorCode.CommonErrors.ERROR_PROCESSING.code();
    /** onlinePinEntered: still waiting, cancelled (two device forms). */
    private static final int PIN_WAITING = 5;

    private EmvKernel() {
    }

    static ReadCardMessage readCard(Context context, long formId, long timeout, boolean icc, boolean magstripe,
                                    boolean ctls, Option[] options) {
        ReadCardMessage message = new ReadCardMessage();
        if (formId >= 0) {
            AbstractLogic.getInstance().showFormAsync((int) formId, options == null ? null : Arrays.asList(options));
        }
        BaseCardReader reader = AbstractTerminal.getInstance().getCardReader();
        boolean keepReader = false;
        try {
            reader.enable(context, magstripe, icc, ctls);
            long end = System.currentTimeMillis() + timeout;
            while (true) {
                if (magstripe && reader.magneticCardSwiped()) {
                    readMagstripe(reader, message);
                    break;
                }
                if ((icc && reader.cardInserted()) || (ctls && reader.ctlsCardTapped())) {
                    keepReader = true;
                    readChip(reader, message, reader.cardInserted() ? "05" : "07");
                    break;
                }
                FormResult result = AbstractLogic.getInstance().getResult();
                if (result != null && CANCELLED.equals(result.getErrorCode())) {
                    message.setErrorCode(CANCELLED);
                    return message;
                }
                if (System.currentTimeMillis() > end) {
                    message.setErrorCode(TIMEOUT);
                    return message;
                }
                Thread.sleep(50);
            }
        } catch (BaseCodeException e) {
            message.setErrorCode(e.getErrorCode().code());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            message.setErrorCode(CANCELLED);
        } finally {
            if (!keepReader) {
                try {
                    reader.disable();
                } catch (BaseCodeException ignored) {
                }
            }
        }
        return message;
    }

    private static void readMagstripe(BaseCardReader reader, ReadCardMessage message) throws BaseCodeException {
        BaseCardReader.MagneticCardInfo info = new BaseCardReader.MagneticCardInfo();
        reader.readMagneticCard(info);
        String track1 = text(info.getTrack1());
        String track2 = text(info.getTrack2());
        message.setEntryMode("90");
        fromTrack2(message, track2);
        String[] parts = track1.split("\\^");
        if (parts.length > 1) {
            message.setCardHolderName(parts[1].trim());
        }
        message.setErrorCode(message.getPan() != null ? OK : PROCESSING);
    }

    /** Track 2: PAN '=' (or 'D') YYMM service code... */
    private static void fromTrack2(ReadCardMessage message, String track2) {
        int separator = track2.replace('D', '=').indexOf('=');
        if (separator <= 0) {
            return;
        }
        String pan = track2.substring(0, separator);
        message.setPan(pan);
        message.setPanMasked(mask(pan));
        if (track2.length() >= separator + 5) {
            message.setExpDate(track2.substring(separator + 1, separator + 5));
        }
    }

    private static void readChip(BaseCardReader reader, ReadCardMessage message, String entryMode) throws BaseCodeException {
        message.setEntryMode(entryMode);
        reader.resetICC();
        String ppse = "05".equals(entryMode) ? "1PAY.SYS.DDF01" : "2PAY.SYS.DDF01";
        BerTlvs fci = send(reader, 0x00, 0xA4, 0x04, 0x00, ppse.getBytes(StandardCharsets.US_ASCII));
        // The first 4F in the select answer is taken. An EMV kernel would also read a contact
        // PSE's directory through its SFI (tag 88), fall back to a list of known AIDs, and choose
        // among several applications by priority or by the cardholder.
        BerTlv aid = find(fci, "4F");
        if (aid == null) {
            message.setErrorCode(PROCESSING);
            return;
        }
        message.setAID(aid.getHexValue());
        BerTlvs app = send(reader, 0x00, 0xA4, 0x04, 0x00, aid.getBytesValue());
        BerTlv label = find(app != null ? app : fci, "50");
        if (label != null) {
            message.setAppLabel(new String(label.getBytesValue(), StandardCharsets.US_ASCII));
        }
        // GET PROCESSING OPTIONS always sends empty PDOL data (83 00), even when the card's FCI
        // holds a PDOL (9F38) that an EMV kernel would fill in.
        BerTlvs gpo = app == null ? null : send(reader, 0x80, 0xA8, 0x00, 0x00, HexUtil.parseHex("8300"));
        if (gpo != null) {
            BerTlv format1 = find(gpo, "80");
            BerTlv aip = find(gpo, "82");
            BerTlv afl = find(gpo, "94");
            byte[] aflBytes = afl != null ? afl.getBytesValue() : null;
            if (format1 != null && format1.getBytesValue().length >= 2) {
                byte[] value = format1.getBytesValue();
                message.setAIP(HexUtil.toHexString(value, 0, 2));
                aflBytes = Arrays.copyOfRange(value, 2, value.length);
            } else if (aip != null) {
                message.setAIP(aip.getHexValue());
            }
            // An EMV kernel runs offline data authentication, processing restrictions, cardholder
            // verification and terminal risk management between these records and GENERATE AC, but
            // none of them run here.
            readRecords(reader, message, aflBytes);
        }
        message.setErrorCode(OK);
    }

    /** AFL: 4 bytes per entry: SFI << 3, first record, last record, offline records. */
    private static void readRecords(BaseCardReader reader, ReadCardMessage message, byte[] afl) throws BaseCodeException {
        if (afl == null) {
            return;
        }
        for (int i = 0; i + 3 < afl.length; i += 4) {
            for (int record = afl[i + 1]; record <= afl[i + 2]; record++) {
                BerTlvs data = send(reader, 0x00, 0xB2, record, (afl[i] & 0xF8) | 0x04, null);
                if (data == null) {
                    continue;
                }
                BerTlv tag;
                if ((tag = find(data, "57")) != null) fromTrack2(message, tag.getHexValue());
                if ((tag = find(data, "5A")) != null) {
                    String pan = tag.getHexValue().replace("F", "");
                    message.setPan(pan);
                    message.setPanMasked(mask(pan));
                }
                if ((tag = find(data, "5F24")) != null) message.setExpDate(tag.getHexValue().substring(0, 4));
                if ((tag = find(data, "5F20")) != null) message.setCardHolderName(new String(tag.getBytesValue(), StandardCharsets.US_ASCII).trim());
                if ((tag = find(data, "5F34")) != null) message.setPanSn(tag.getHexValue());
                if ((tag = find(data, "5F28")) != null) message.setCountry(tag.getHexValue());
            }
        }
    }

    static EnterPinMessage enterPin(String pan, String spin, long timeout) {
        EnterPinMessage message = new EnterPinMessage();
        BaseCryptoDevice cryptoDevice = AbstractTerminal.getInstance().getCryptoDevice();
        AbstractLogic.getInstance().showFormAsync(cryptoDevice.getPinScreenId(), null);
        try {
            cryptoDevice.startOnlinePinEntry(pan == null ? "" : pan, spin == null ? null : HexUtil.parseHex(spin));
            byte[] pinBlock = new byte[16];
            long end = System.currentTimeMillis() + timeout;
            int result;
            while ((result = cryptoDevice.onlinePinEntered(pinBlock)) == PIN_WAITING) {
                FormResult form = AbstractLogic.getInstance().getResult();
                if ((form != null && CANCELLED.equals(form.getErrorCode())) || System.currentTimeMillis() > end) {
                    break;
                }
                Thread.sleep(50);
            }
            if (result == 0) {
                boolean longBlock = false;
                for (int i = 8; i < 16; i++) longBlock |= pinBlock[i] != 0;
                message.setPinblock(HexUtil.toHexString(pinBlock, 0, longBlock ? 16 : 8));
                message.setErrorCode(OK);
            } else if (result == PIN_WAITING) {
                message.setErrorCode(System.currentTimeMillis() > end ? TIMEOUT : CANCELLED);
            } else {
                message.setErrorCode(result == 0x2B00 ? CANCELLED : result == 0x7D2 ? TIMEOUT : PROCESSING);
            }
        } catch (BaseCodeException e) {
            message.setErrorCode(e.getErrorCode().code());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            message.setErrorCode(CANCELLED);
        } finally {
            try {
                cryptoDevice.stopOnlinePinEntry();
            } catch (BaseCodeException ignored) {
            }
        }
        return message;
    }

    /** Card answer to GENERATE AC: CID, ATC, AC, IAD (format 1 in tag 80, or format 2 tags). */
    private static final class Cryptogram {
        String cid, atc, ac, iad;
    }

    /**
     * GENERATE AC with the usual CDOL1 data: amount, other amount, terminal country, TVR,
     * currency, date, type, unpredictable number.
     */
    private static Cryptogram generateAc(int p1, String amount, String amountOther, String currency, String type, String tvr, String date, String rnd) {
        // The data is this fixed 29-byte layout rather than being built from the card's CDOL1 (tag
        // 8C) as an EMV kernel does. For example, an amount of "12.34" becomes 000000001234.
        String data = bcd(amount, 12) + bcd(amountOther, 12) + bcd(currency, 4) + tvr + bcd(currency, 4) + date + bcd(type, 2) + rnd;
        try {
            BerTlvs answer = send(AbstractTerminal.getInstance().getCardReader(), 0x80, 0xAE, p1, 0x00, HexUtil.parseHex(data));
            if (answer == null) return null;
            Cryptogram c = new Cryptogram();
            BerTlv format1 = find(answer, "80");
            if (format1 != null && format1.getBytesValue().length >= 11) {
                String v = format1.getHexValue();
                c.cid = v.substring(0, 2);
                c.atc = v.substring(2, 6);
                c.ac = v.substring(6, 22);
                c.iad = v.substring(22);
            } else {
                c.cid = hex(find(answer, "9F27"));
                c.atc = hex(find(answer, "9F36"));
                c.ac = hex(find(answer, "9F26"));
                c.iad = hex(find(answer, "9F10"));
            }
            return c;
        } catch (BaseCodeException e) {
            return null;
        }
    }

    static BeginEmvTransactionMessage beginTransaction(String type, String amount, String amountOther, String currency) {
        String date = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
        String time = new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
        String rnd = random();
        // The TVR stays all zero, whereas an EMV kernel sets its bits from the outcome of its
        // checks.
        String tvr = "0000000000";
        // 0x80: ask for an ARQC (go online).
        Cryptogram c = generateAc(0x80, amount, amountOther, currency, type, tvr, date, rnd);
        BeginEmvTransactionMessage message = new BeginEmvTransactionMessage();
        message.setTrxDate(date);
        message.setTrxTime(time);
        message.setRND(rnd);
        message.setTVR(tvr);
        message.setAmountOther(amountOther);
        if (c != null) {
            message.setCID1(c.cid);
            message.setATC(c.atc);
            message.setAC1(c.ac);
            message.setIssuerAppData(c.iad);
        }
        message.setErrorCode(c != null ? OK : PROCESSING);
        return message;
    }

    static CompleteEmvTransactionMessage completeTransaction(String rc) {
        String date = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
        // Approved by the host ("00"): ask for a TC (0x40), otherwise an AAC (0x00).
        Cryptogram c = generateAc("00".equals(rc) ? 0x40 : 0x00, "0", "0", "0", "0", "0000000000", date, random());
        CompleteEmvTransactionMessage message = new CompleteEmvTransactionMessage();
        message.setTVR("0000000000");
        if (c != null) {
            message.setCID2(c.cid);
            message.setAC2(c.ac);
            message.setIappData(c.iad);
        }
        message.setErrorCode(c != null ? OK : PROCESSING);
        return message;
    }

    static BeginOfflineTrxMessage beginOffline(String type, String amount, String currency) {
        String date = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
        String rnd = random();
        // 0x40: ask for a TC (approve offline); the card may decline with an AAC.
        Cryptogram c = generateAc(0x40, amount, "0", currency, type, "0000000000", date, rnd);
        BeginOfflineTrxMessage message = new BeginOfflineTrxMessage();
        message.setTrxDate(date);
        message.setRND(rnd);
        message.setTVR("0000000000");
        if (c != null) {
            message.setCID1(c.cid);
            message.setATC(c.atc);
            message.setAC1(c.ac);
            message.setIssuerAppData(c.iad);
            // Y1: approved offline (TC), Z1: declined offline.
            message.setRC((Integer.parseInt(c.cid, 16) & 0xC0) == 0x40 ? "Y1" : "Z1");
        }
        message.setErrorCode(c != null ? OK : PROCESSING);
        return message;
    }

    private static BerTlvs send(BaseCardReader reader, int cla, int ins, int p1, int p2, byte[] data) throws BaseCodeException {
        APDUCommand apdu = new APDUCommand((byte) cla, (byte) ins, (byte) p1, (byte) p2, data, 0);
        if (reader.exchangeAPDU(apdu) != 0 || apdu.getSwa() != (byte) 0x90 || apdu.getSwb() != 0x00
                || apdu.getDataOut() == null || apdu.getDataOut().length == 0) {
            return null;
        }
        return new BerTlvParser().parse(apdu.getDataOut());
    }

    /** Depth-first search through constructed tags. */
    private static BerTlv find(BerTlvs tlvs, String tag) {
        if (tlvs == null) return null;
        for (BerTlv tlv : tlvs.getList()) {
            BerTlv found = tlv.find(new BerTag(HexUtil.parseHex(tag)));
            if (found != null) return found;
        }
        return null;
    }

    private static String hex(BerTlv tlv) {
        return tlv != null ? tlv.getHexValue() : null;
    }

    private static String bcd(String digits, int length) {
        String value = digits == null ? "" : digits.replaceAll("\\D", "");
        while (value.length() < length) value = "0" + value;
        return value.substring(value.length() - length);
    }

    private static String random() {
        byte[] bytes = new byte[4];
        new SecureRandom().nextBytes(bytes);
        return HexUtil.toHexString(bytes);
    }

    private static String mask(String pan) {
        if (pan.length() < 10) return pan;
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) masked.append('*');
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    private static String text(byte[] track) {
        int end = 0;
        while (end < track.length && track[end] != 0) end++;
        return new String(track, 0, end, StandardCharsets.US_ASCII);
    }
}
