/*
 * Adapts the vendor's magnetic-stripe, contact chip and contactless card services to the
 * terminal's card-reader interface. enable opens each requested service and records which ones
 * opened, so that disable stops or closes only those. A swipe is detected by polling
 * magneticCardSwiped, which starts an asynchronous search; the search listener stores the tracks,
 * and readMagneticCard copies them out. ctlsCardTapped sets the contactlessCard flag, and
 * exchangeAPDU uses that flag to pick the contactless or the contact channel. A contactless APDU
 * exchange therefore needs a successful tap check first, and disable switches the exchange back to
 * the contact card.
 */
package com.torrovik.cardterminal.hal.t1;

import android.content.Context;
import android.os.RemoteException;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogFormatter;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.topwise.cloudpos.aidl.iccard.AidlICCard;
import com.topwise.cloudpos.aidl.magcard.AidlMagCard;
import com.topwise.cloudpos.aidl.magcard.MagCardListener;
import com.topwise.cloudpos.aidl.magcard.TrackData;
import com.topwise.cloudpos.aidl.rfcard.AidlRFCard;

public class CardReader implements BaseCardReader {

    private static final String TAG = CardReader.class.getSimpleName();

    private final AidlMagCard magCard;

    private final AidlICCard icCard;

    private final AidlRFCard ctlsCard;

    /**
     * Holds the tracks from the last successful swipe. The listener's onSuccess fills it on a
     * binder thread, and readMagneticCard copies the track references out of it.
     */
    private MagneticCardInfo cardInfo = new MagneticCardInfo();

    /**
     * This flag and the next two become true only when open() on the matching service returns
     * true. disable uses them to decide what to stop or close, and then resets them.
     */
    private boolean enableMagnetic = false;

    private boolean enableICC = false;

    private boolean enableCTLS = false;

    /**
     * Volatile because the search listener writes it on another thread while the caller polls it.
     * It is true from onSuccess until readMagneticCard clears it.
     */
    private volatile boolean magneticCardSwiped = false;

    /**
     * True while a search is running, so repeated polls do not start a second one. Every listener
     * outcome, and a failed searchCard call, sets it back to false.
     */
    private volatile boolean whaitMagneticCardSwiped = false;

    /**
     * Selects the APDU channel: true sends to the contactless card, false to the contact card.
     */
    private boolean contactlessCard;

    private boolean magneticCardWasSwiped = false;

    /**
     * Search timeout passed to searchCard, in milliseconds: 1 × 60 × 1000 = 60000, which is one
     * minute.
     */
    private int timeOut = 1 * 60 * 1000;

    public CardReader(AidlMagCard magCard, AidlICCard icCard, AidlRFCard ctlsCard) {
        Logger.instance().i(TAG, "CardReader");
        Logger.instance().i(TAG, "magCard = " + magCard);
        Logger.instance().i(TAG, "icCard = " + icCard);
        Logger.instance().i(TAG, "ctls\u0421ard = " + ctlsCard);
        this.magCard = magCard;
        this.icCard = icCard;
        this.ctlsCard = ctlsCard;
    }

    @Override
    public void enable(Context context, boolean enableMagnetic, boolean enableICC, boolean enableCTLS) throws CardReaderException {
        Logger.instance().i(TAG, "enable enableMagnetic = " + enableMagnetic + " enableICC = " + enableICC + " enableCTLS = " + enableCTLS);
        if(enableMagnetic){
            enableMagnetic();
        }
        if(enableICC){
            enableICC();
        }
        if(enableCTLS){
            enableCTLS();
        }
    }

    @Override
    public void disable() throws CardReaderException {
        Logger.instance().i(TAG, "disable");
        // Cleared first so that later APDU exchanges go to the contact card until a new tap check
        // succeeds.
        contactlessCard = false;
        try {
            if(enableMagnetic){
                magCard.stopSearch();
                enableMagnetic = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The magnetic stop has its own try, so a RemoteException there still lets the chip and
        // contactless readers close. An exception while closing the chip reader skips the
        // contactless close and leaves its flag set.
        try {
            if(enableICC){
                icCard.close();
                enableICC = false;
            }
            if(enableCTLS){
                ctlsCard.close();
                enableCTLS = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isMagneticStripe() {
        // These three methods report support without checking whether enable actually opened the
        // service.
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

    /**
     * Polling call. The first call starts an asynchronous search and returns the current flag at
     * once; the listener sets the flag later. Only onSuccess reports true; after a failed read or
     * an error the next poll starts a new search.
     */
    @Override
    public boolean magneticCardSwiped() throws CardReaderException {
        // While a search is running, a poll only returns the current flag.
        if(!whaitMagneticCardSwiped){
            Logger.instance().i(TAG, "magneticCardSwiped");
            whaitMagneticCardSwiped = true;
            try {
                magCard.searchCard(timeOut, new MagCardListener.Stub() {
                    @Override
                    public void onTimeout() throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was timeout");
                        magneticCardSwiped = false;
                        whaitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onSuccess(TrackData trackData) throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was success");
                        // Each track string is converted with String.getBytes, which uses the
                        // platform default charset.
                        cardInfo.setTrack1(trackData.getFirstTrackData().getBytes());
                        cardInfo.setTrack2(trackData.getSecondTrackData().getBytes());
                        cardInfo.setTrack3(trackData.getThirdTrackData().getBytes());
                        // The flag is set after the tracks are stored, so a poller that sees true
                        // through this volatile write also sees the new tracks.
                        magneticCardSwiped = true;
                        whaitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onGetTrackFail() throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was fail");
                        magneticCardSwiped = false;
                        whaitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onError(int i) throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was error");
                        magneticCardSwiped = false;
                        whaitMagneticCardSwiped = false;
                    }

                    @Override
                    public void onCanceled() throws RemoteException {
                        Logger.instance().i(TAG, "Magnetic card was cancel");
                        magneticCardSwiped = false;
                        whaitMagneticCardSwiped = false;
                    }
                });
            } catch (RemoteException e) {
                // Resetting the wait flag lets the next poll retry the search. The exception is
                // only logged, and the poll returns the current flag.
                whaitMagneticCardSwiped = false;
                e.printStackTrace();
            }
        }
        return magneticCardSwiped;
    }

    @Override
    public boolean cardInserted() throws CardReaderException {
        try {
            // cardInserted and cardInside make the same query, and both report a remote failure as
            // ICC_CANNOT_RESET.
            return icCard.isExist();
        } catch (RemoteException remoteException) {
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
        }
    }

    @Override
    public boolean ctlsCardTapped() throws CardReaderException {
        try {
            // The result is stored even when it is false, so a failed check sends later APDUs to
            // the contact card.
            contactlessCard = ctlsCard.isExist();
            if (!contactlessCard) {
                return false;
            }
            // The card is reset with the type it reports, and the tap counts only if the reset
            // returns data. contactlessCard stays true even when the reset returns null.
            int type = ctlsCard.getCardType();
            byte[] resetData = ctlsCard.reset(type);
            return resetData!= null;
        } catch (RemoteException remoteException) {
            throw new CardReaderException(CardReaderErrors.CTLS_NOT_EXIST);
        }
    }

    @Override
    public boolean cardInside() throws CardReaderException {
        try {
            return icCard.isExist();
        } catch (RemoteException remoteException) {
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
        }
    }

    @Override
    public void readMagneticCard(MagneticCardInfo cardInfo) throws CardReaderException {
        Logger.instance().i(TAG, "readMagneticCard");
        cardInfo.setTrack1(this.cardInfo.getTrack1());
        cardInfo.setTrack2(this.cardInfo.getTrack2());
        cardInfo.setTrack3(this.cardInfo.getTrack3());
        // After this, polls return false until another search succeeds. The old tracks stay in
        // this.cardInfo until the next onSuccess.
        magneticCardSwiped = false;
    }

    @Override
    public int resetICC() throws CardReaderException {
        Logger.instance().i(TAG, "resetICC");
        try {
            // Returns 0 when the reset gives back bytes, which are logged in hex, and -1 when it
            // gives back null or an empty array.
            byte[] data = icCard.reset(0);
            if (null == data || data.length == 0) {
                Logger.instance().i(TAG, "data = null");
                return -1;
            }
            Logger.instance().i(TAG, "data = " + ByteUtils.bytesToHexString(data));
            return 0;
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
        }
    }

    @Override
    public int exchangeAPDU(APDUCommand apduCommand) throws CardReaderException {
        Logger.instance().i(TAG, "exchangeAPDU contactlessCard = " +contactlessCard);
        try {
            logApdu(apduCommand, true);
            byte[] data = null;
            if(contactlessCard){
                // The boolean passed to buildArrayFromCommand follows the channel: true for
                // contactless, false for contact.
                data = ctlsCard.apduComm(apduCommand.buildArrayFromCommand(true));
            } else {
                data = icCard.apduComm(apduCommand.buildArrayFromCommand(false));
            }
            // A valid response must hold at least the two status bytes. A shorter one returns -1
            // and leaves apduCommand unchanged.
            if (null == data || data.length < 2) {
                Logger.instance().i(TAG, "data = null");
                return -1;
            }
            // The last two bytes are the status words and the rest is the data. For example, the
            // response 01 02 03 90 00 gives sw1 0x90, sw2 0x00 and three data bytes 01 02 03.
            byte sw1 = data[data.length - 2];
            byte sw2 = data[data.length - 1];
            byte[] resultData = new byte[data.length - 2];
            System.arraycopy(data, 0, resultData, 0, resultData.length);
            apduCommand.setSwa(sw1);
            apduCommand.setSwb(sw2);
            apduCommand.setDataOut(resultData);
            apduCommand.setDataOutLen(resultData.length);
            logApdu(apduCommand, false);
            return 0;
        } catch (RemoteException e) {
            throw new CardReaderException(CardReaderErrors.APDU_ERROR);
        }
    }

    @Override
    public void powerOffCard() throws CardReaderException {
        // Only logs; neither card service is called.
        Logger.instance().i(TAG, "powerOffCard");
    }

    @Override
    public boolean isEnableContactlessReader(Context context) {
        // Returns false whatever enable opened.
        return false;
    }

    @Override
    public void logApdu(APDUCommand apduCommand, boolean isRequest) {
        Logger.instance().d(TAG, apduCommand,new ApduLogFormatter(isRequest));
    }

    private void enableMagnetic(){
        try {
            // The result of open() sets the flag; on a RemoteException the flag keeps its previous
            // value.
            boolean flag = magCard.open();
            if(flag) {
                 enableMagnetic = true;
                Logger.instance().i(TAG, "Enable magnetic card was success");
            } else {
                enableMagnetic = false;
                Logger.instance().i(TAG, "Enable magnetic card was fail");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void enableICC(){
        try {
            boolean flag = icCard.open();
            if(flag) {
                enableICC = true;
                Logger.instance().i(TAG, "Enable IC card was success");
            } else {
                enableICC = false;
                Logger.instance().i(TAG, "Enable IC card was fail");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void enableCTLS(){
        try {
            boolean flag = ctlsCard.open();
            if(flag) {
                enableCTLS = true;
                Logger.instance().i(TAG, "Enable CTLS card was success");
            } else {
                enableCTLS = false;
                Logger.instance().i(TAG, "Enable CTLS card was fail");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
