/*
 * Wraps the payment SDK's card reader so the terminal can detect a swiped, inserted or tapped card
 * and then exchange APDUs with it. enable turns the requested interfaces into one card-type mask,
 * clears the detection flags and starts an asynchronous checkCard. The callback stub then records
 * the reported card type, stores magnetic tracks and raises the matching flag, while the polling
 * methods simply read those flags. exchangeAPDU sends to the card type that the callback last
 * recorded, so it must be called only after a detection.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogFormatter;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class CardReader implements BaseCardReader {
  private static final String TAG = CardReader.class.getCanonicalName();

  private ReadCardOptV2 readCardOptV2;
  /**
   * Set only after checkCard was accepted, so disable skips cardOff and cancelCheckCard when no
   * detection was started or enable failed.
   */
  private boolean activated = false;
  private int cardType = 0;
  /**
   * Card type reported by the most recent detection callback; exchangeAPDU sends every APDU to it,
   * so it stays 0 until a card has been found.
   */
  private int lastCardType = 0;
  private AtomicBoolean checkMagnetic = new AtomicBoolean(false);
  private AtomicBoolean checkICC = new AtomicBoolean(false);
  private AtomicBoolean checkCTLS = new AtomicBoolean(false);
  /**
   * Static, so tracks captured by the callback are shared by every CardReader instance until
   * readMagneticCard clears them.
   */
  private static MagneticCardInfo magneticCardInfo = new MagneticCardInfo();
  private boolean enableMagnetic;
  private boolean enableICC;
  private boolean enableCTLS;

  public CardReader(ReadCardOptV2 readCardOptV2) {
    this.readCardOptV2 = readCardOptV2;
  }

  @Override
  public void enable(Context context, boolean magnetic, boolean ICC, boolean CTLS) throws CardReaderException {
    Logger.instance().d(TAG, "enable:" + magnetic + ", " + ICC + ", " + CTLS);
    this.enableMagnetic = magnetic;
    this.enableICC = ICC;
    this.enableCTLS = CTLS;

    // The mask is rebuilt from zero on each call: enabling only magnetic and ICC gives MAGNETIC |
    // IC, and disable later powers off that same mask.
    cardType = 0;
    if (magnetic) {
      cardType = cardType | AidlConstants.CardType.MAGNETIC.getValue();
    }
    if (ICC) {
      cardType = cardType | AidlConstants.CardType.IC.getValue();
    }
    if (CTLS) {
      cardType = cardType | AidlConstants.CardType.NFC.getValue();
    }
    // Flags are cleared before starting so a card seen in an earlier session is not reported
    // again.
    checkMagnetic.set(false);
    checkICC.set(false);
    checkCTLS.set(false);
    try {
      readCardOptV2.checkCard(cardType, checkCardCallback, 120);
    } catch (RemoteException e) {
      Logger.instance().e(TAG, "Error enable: " + Log.getStackTraceString(e));
      throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_OPEN);
    }

    activated = true;
  }

  @Override
  public void disable() throws CardReaderException {
    Logger.instance().d(TAG, "disable");
    if (activated) {
      try {
        readCardOptV2.cardOff(cardType);
        readCardOptV2.cancelCheckCard();
        activated = false;
      } catch (RemoteException e) {
        Logger.instance().e(TAG, "Error enable: " + Log.getStackTraceString(e));
        throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_CLOSE);
      }
    }
  }

  @Override
  public void readMagneticCard(MagneticCardInfo mci) {
    // Copies the tracks and then clears the shared store, so each swipe's tracks are handed over
    // once.
    mci.setTrack1(CardReader.magneticCardInfo.getTrack1());
    mci.setTrack2(CardReader.magneticCardInfo.getTrack2());
    mci.setTrack3(CardReader.magneticCardInfo.getTrack3());
    CardReader.magneticCardInfo.clear();
  }

  @Override
  public boolean magneticCardSwiped() {
    return checkMagnetic.get();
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
  public int resetICC() {
    return 0;
  }

  @Override
  public boolean ctlsCardTapped() {
    return checkCTLS.get();
  }

  @Override
  public void powerOffCard() {
  }

  @Override
  public boolean cardInserted() {
    return checkICC.get();
  }

  @Override
  public boolean cardInside() {
    return cardInserted();
  }

  @Override
  public boolean isEnableContactlessReader(Context context) {
    return true;
  }

  @Override
  public void logApdu(APDUCommand apdu, boolean input) {
    Logger.instance().d(TAG, apdu, new ApduLogFormatter(input));
  }

  @Override
  public int exchangeAPDU(APDUCommand apdu) {
    // Passes whether a contact card was detected to the command builder.
    byte[] apduCommand = apdu.buildArrayFromCommand(checkICC.get());

    // Fixed 2048-byte receive buffer; transmitApdu returns the number of bytes it filled, or a
    // negative code on failure.
    final byte[] re = new byte[2048];
    try {
      Logger.instance().d(TAG, "send:" + ByteUtils.bytesToHexString(apduCommand));
      int len = readCardOptV2.transmitApdu(lastCardType, apduCommand, re);
      if (len < 0) {
        Logger.instance().e(TAG, "transmitApdu failed,code:" + len);
        return 1;
      } else {
        Logger.instance().d(TAG, "transmitApdu success,recv:" + ByteUtils.bytesToHexString(re));
        byte[] validData = Arrays.copyOf(re, len);
        // These card types return the status word (SW1 SW2) at the end of the response
        if ((lastCardType == AidlConstants.CardType.NFC.getValue()) ||
          (lastCardType == AidlConstants.CardType.IC.getValue()) ||
                (lastCardType == AidlConstants.CardType.PSAM0.getValue()) ||
                (lastCardType == AidlConstants.CardType.SAM1.getValue()) ||
          (lastCardType == AidlConstants.CardType.MIFARE_DESFIRE.getValue())) {
          // A 5-byte reply D0 D1 D2 90 00 gives SW1 0x90, SW2 0x00 and 3 data bytes; a reply
          // shorter than two bytes cannot hold a status word and returns 1.
          if (validData.length < 2) {
            Logger.instance().e(TAG, "transmitApdu failed,response too short:" + validData.length);
            return 1;
          }
          apdu.setSwa(validData[validData.length - 2]);
          apdu.setSwb(validData[validData.length - 1]);
          apdu.setDataOutLen(validData.length - 2);
          byte[] newArray = Arrays.copyOf(validData, validData.length - 2);
          apdu.setDataOut(newArray);
        } else {
          // Other card types carry no status word, so both SW bytes are zeroed and the whole reply
          // becomes data.
          apdu.setSwa((byte) 0x00);
          apdu.setSwb((byte) 0x00);
          apdu.setDataOutLen(validData.length);
          byte[] newArray = Arrays.copyOf(validData, validData.length);
          apdu.setDataOut(newArray);
        }
      }
    } catch (RemoteException e) {
      // Return codes: 0 on success, 1 for a negative length, a reply that is too short or a
      // RemoteException.
      return 1;
    }

    return 0;
  }

  private final CheckCardCallbackV2 checkCardCallback = new CheckCardCallbackV2.Stub() {
    @Override
    public void findMagCard(Bundle bundle) throws RemoteException {
      // Each value is a per-track error code; only tracks whose code is 0 are stored, and the
      // others keep the current contents of the shared store.
      int lenghtTrack1 = bundle.getInt("track1ErrorCode");
      int lengthTrack2 = bundle.getInt("track2ErrorCode");
      int lengthTrack3 = bundle.getInt("track3ErrorCode");
      // A missing track string becomes empty so getBytes never sees null; the bytes use the
      // platform default charset.
      String track1 = bundle.getString("TRACK1") == null ?
        "" : bundle.getString("TRACK1");
      String track2 = bundle.getString("TRACK2") == null ?
        "" : bundle.getString("TRACK2");
      String track3 = bundle.getString("TRACK3") == null ?
        "" : bundle.getString("TRACK3");
      if (lenghtTrack1 == 0) {
        magneticCardInfo.setTrack1(track1.getBytes());
      }
      if (lengthTrack2 == 0) {
        magneticCardInfo.setTrack2(track2.getBytes());
      }
      if (lengthTrack3 == 0) {
        magneticCardInfo.setTrack3(track3.getBytes());
      }

      lastCardType = bundle.getInt("cardType");

      // The flag is set last, so a poller that sees it true also sees lastCardType and the stored
      // tracks.
      checkMagnetic.set(true);
    }

    // Only the Ex callbacks change state; these plain variants are ignored.
    @Override
    public void findICCard(String atr) throws RemoteException {
    }

    @Override
    public void findRFCard(String atr) throws RemoteException {
    }

    @Override
    public void onError(int code, String message) throws RemoteException {
    }

    @Override
    public void findICCardEx(Bundle info) throws RemoteException {
      lastCardType = info.getInt("cardType");

      checkICC.set(true);
    }

    @Override
    public void findRFCardEx(Bundle info) throws RemoteException {
      lastCardType = info.getInt("cardType");

      checkCTLS.set(true);
    }

    @Override
    public void onErrorEx(final Bundle info) throws RemoteException {
      // Errors are only logged and no flag is set, so pollers keep seeing no card.
      int code = info.getInt("code");
      String message = info.getString("message");
      String log = "onError:" + message + " -- " + code;
      Logger.instance().e(TAG, log);
    }
  };
}
