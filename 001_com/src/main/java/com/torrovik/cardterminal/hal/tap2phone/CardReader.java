/*
 * Reads contactless cards through the phone's NFC adapter in reader mode, while magnetic stripe
 * and contact chip calls report no card and do nothing. enable registers this object as the reader
 * callback on the given Activity. Android then calls onTagDiscovered, which connects an IsoDep
 * channel and records the result in tappedStatus. Callers poll ctlsCardTapped and then send
 * commands with exchangeAPDU over the shared isoDep. disable closes the channel and leaves reader
 * mode, and a failed exchange runs disable and then enable to start listening again.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;

import java.io.IOException;

public class CardReader implements BaseCardReader, NfcAdapter.ReaderCallback {
    private static final String TAG = CardReader.class.getCanonicalName();

    /**
     * ISO_DEP_CANNOT_CONNECT is kept apart from INACTIVE so that ctlsCardTapped can raise an error
     * instead of simply reporting no card.
     */
    private enum TappedStatus {
        ACTIVE,
        INACTIVE,
        ISO_DEP_CANNOT_CONNECT
    }

    private NfcAdapter nfcAdapter;
    private TappedStatus tappedStatus;
    private IsoDep isoDep;
    private Context context;
    /**
     * These flags are stored only so that reset can call enable again with the same arguments.
     */
    private boolean enableMagnetic = false;
    private boolean enableICC = false;
    private boolean enableCTLS = false;

    @Override
    public boolean isEnableContactlessReader(Context context) {
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    /**
     * Only enableCTLS decides the outcome. Without it an exception is thrown; with it, reader mode
     * starts for NFC-A and NFC-B tags and skips the NDEF check. context must be an Activity,
     * because it is cast for isDestroyed and enableReaderMode. With no NFC adapter, a null context
     * or a destroyed Activity, the call returns without enabling anything.
     */
    @Override
    public void enable(final Context context, boolean enableMagnetic, boolean enableICC, boolean enableCTLS)
            throws CardReaderException {
        this.enableMagnetic = enableMagnetic;
        this.enableICC = enableICC;
        this.enableCTLS = enableCTLS;
        this.context = context;
        if (enableCTLS) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            if (nfcAdapter != null && context != null && !((Activity) context).isDestroyed()) {
                final int flags = NfcAdapter.FLAG_READER_NFC_A |
                        NfcAdapter.FLAG_READER_NFC_B |
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
                final Bundle options = null;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                nfcAdapter.enableReaderMode((Activity) context, this, flags, options);
            }
        } else {
            throw new CardReaderException(CardReaderErrors.EMULATOR_CLTS_DISABLE);
        }
    }

    @Override
    public void disable() throws CardReaderException {
        // The status is cleared first, so ctlsCardTapped reports no card even if closing the
        // channel below throws.
        tappedStatus = TappedStatus.INACTIVE;

        if (isoDep != null) {
            try {
                isoDep.close();
            } catch (SecurityException e) {
                // An out-of-date tag is not treated as a close failure.
                if (!e.getMessage().contains("is out of date")) {
                    throw new CardReaderException(CardReaderErrors.EMULATOR_ISO_DEP_CANNOT_CLOSE);
                }
            } catch (IOException e) {
                throw new CardReaderException(CardReaderErrors.EMULATOR_ISO_DEP_CANNOT_CLOSE);
            }
        }
        if (nfcAdapter != null && context != null) {
            Activity activity = context == null ? null : (Activity) context;
            if (activity == null || !activity.isDestroyed()) {
                nfcAdapter.disableReaderMode((Activity) context);
            }
        }
    }

    @Override
    public boolean isMagneticStripe() {
        return false;
    }

    @Override
    public boolean isICC() {
        return false;
    }

    @Override
    public boolean isCTLS() {
        return true;
    }

    @Override
    public boolean magneticCardSwiped() {
        return false;
    }

    @Override
    public boolean cardInserted() {
        return false;
    }

    /**
     * tappedStatus is null until the first tag or the first disable, and that case also returns
     * false.
     */
    @Override
    public boolean ctlsCardTapped() throws CardReaderException {
        if (tappedStatus == TappedStatus.ISO_DEP_CANNOT_CONNECT) {
            throw new CardReaderException(CardReaderErrors.EMULATOR_ISO_DEP_CANNOT_CONNECT);
        }
        return tappedStatus == TappedStatus.ACTIVE;
    }

    @Override
    public boolean cardInside() {
        return false;
    }

    @Override
    public void readMagneticCard(MagneticCardInfo cardInfo) {
    }

    @Override
    public int resetICC() {
        return 0;
    }

    /**
     * Sends the command over the connected IsoDep and splits the reply: the last two bytes become
     * the status words SWA and SWB, and the rest is output data. For a five-byte reply, bytes 0 to
     * 2 are copied into a new 256-byte DataOut and DataOutLen becomes 3. Returns 0 on success, and
     * every failure throws.
     */
    @Override
    public int exchangeAPDU(final APDUCommand apduCommand) throws CardReaderException {
        if (isoDep != null && isoDep.isConnected()) {
            try {
                final byte[] apduCommandArray = apduCommand.buildArrayFromCommand(true);
                final long before = System.nanoTime();
                final byte[] response = isoDep.transceive(apduCommandArray);
                final long after = System.nanoTime();
                apduCommand.setExecutionTime(after - before);

                if (response == null || response.length < 2) {
                    throw new CardReaderException(CardReaderErrors.APDU_EMPTY_RESPONSE);
                }

                apduCommand.setSwa(response[response.length - 2]);
                apduCommand.setSwb(response[response.length - 1]);
                apduCommand.setDataOutLen(response.length - 2);

                // DataIn is widened to a 256-byte buffer that holds the original bytes at the
                // start and zeros after them.
                final byte[] temp = new byte[256];
                if (apduCommand.getDataIn() != null) {
                    System.arraycopy(apduCommand.getDataIn(), 0, temp, 0, apduCommand.getDataIn().length);
                }
                apduCommand.setDataIn(temp);

                apduCommand.setDataOut(new byte[256]);
                System.arraycopy(response, 0, apduCommand.getDataOut(), 0, response.length - 2);
                apduCommand.setLe(0);
                return 0;
            } catch (IOException e) {
                // reset restarts reader mode before the error is thrown, so a later tap can be
                // discovered again.
                reset();

                throw new CardReaderException(CardReaderErrors.APDU_ERROR);
            }
        } else {
            reset();

            throw new CardReaderException(CardReaderErrors.EMULATOR_ISO_DEP_NOT_CONNECT);
        }
    }

    @Override
    public void powerOffCard() {
    }

    @Override
    public void logApdu(APDUCommand apduCommand, boolean isRequest) {
    }


    /**
     * Android calls this from reader mode when a tag enters the field. A tag without ISO-DEP
     * support, or one whose connect fails, sets ISO_DEP_CANNOT_CONNECT. Otherwise the channel
     * stays open with a 2000 ms transceive timeout and the status becomes ACTIVE.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            tappedStatus = TappedStatus.ISO_DEP_CANNOT_CONNECT;
            return;
        }
        try {
            isoDep.connect();
            isoDep.setTimeout(2000);
        } catch (IOException e) {
            tappedStatus = TappedStatus.ISO_DEP_CANNOT_CONNECT;
            e.printStackTrace();
            return;
        }

        tappedStatus = TappedStatus.ACTIVE;
    }

    /**
     * Restarts listening with the context and flags from the last enable call. If that call had
     * enableCTLS false, the re-enable throws.
     */
    private void reset() throws CardReaderException {
        disable();
        enable(context, enableMagnetic, enableICC, enableCTLS);
    }
}
