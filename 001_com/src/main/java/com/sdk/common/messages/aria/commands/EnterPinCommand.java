/*
 * Runs PIN entry through the native ReadCard library. It first prepares the crypto device by
 * reading the DUKPT KSN, saving a data key and decrypting the PAN, then calls the native EnterPin.
 * Finally, under DUKPT, it appends the KSN to the PIN block and advances the KSN. Failures during
 * preparation return an error ReadCardMessage instead of an EnterPinMessage.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Base64;

import com.torrovik.asap.utils.HexUtils;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.EnterPinCommandDetails;
import com.sdk.common.messages.terminal.EnterPinMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.ReadCardMessage;

public class EnterPinCommand extends Command<EnterPinCommandDetails> {
  static {
    // The native EnterPin method below is bound from this library, which must load before any
    // instance runs.
    System.loadLibrary("ReadCard");
  }

  public EnterPinCommand(com.sdk.common.messages.aria.common.Command other) {
    super(other);
  }

  @Override
  public Message execute(Context context) {
    AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
    String KSN = null;
    ErrorCode error = null;
    String pan = null;
    try {
      if (AbstractTerminal.getInstance().getCryptoDevice().isEnableDUKPT()) {
        // Read before the PIN is entered and before increaseKSN, so the value appended later is
        // the pre-increment one.
        KSN = AbstractTerminal.getInstance().getCryptoDevice().getKSNStr();
      }
      // The data key arrives as hex text and is converted to bytes before saveDK.
      if (details.getDk() != null) {
        AbstractTerminal.getInstance()
            .getCryptoDevice()
            .saveDK(HexUtils.hexStringToByteArray(details.getDk()));
      }
      if (details.getEncryptedPan() != null) {
        byte[] decryptedPan =
            AbstractTerminal.getInstance()
                .getCryptoDevice()
                .decryptData(Base64.decode(details.getEncryptedPan(), Base64.NO_WRAP));
        // Padding characters 'F' are stripped from the decrypted PAN
        pan = new String(decryptedPan);
        // For example "1234567890123456FF" becomes "1234567890123456".
        pan = pan.replaceAll("F", "");
      }
    } catch (CryptoDeviceException e) {
      return getErrorMessage(e.getErrorCode());
    } catch (Exception e) {
      return getErrorMessage(ErrorCode.CommonErrors.ERROR_INVALID_ARG);
    }
    EnterPinMessage pinMessage =
        EnterPin(
            context,
            details.getAmount(),
            details.getCurrency(),
            details.getLangCode(),
            details.getMessage(),
            details.getSPIN(),
            pan);
    pinMessage.setCommandId(details.getCommandId());
    pinMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
    // With DUKPT the KSN is appended to the PIN block and then advanced
    if (AbstractTerminal.getInstance().getCryptoDevice().isEnableDUKPT()) {
      String pinBlock = pinMessage.getPinblock();
      // A null or empty PIN block gets no KSN, and the KSN is not advanced.
      if (pinBlock != null && !pinBlock.isEmpty()) {
        pinBlock += KSN;
        pinMessage.setPinblock(pinBlock);
        // If advancing the KSN fails, the PIN block with the KSN is still returned, but with the
        // device error code.
        try {
          AbstractTerminal.getInstance().getCryptoDevice().increaseKSN();
        } catch (CryptoDeviceException e) {
          error = e.getErrorCode();
        }
      }
    }
    if (error != null) {
      pinMessage.setErrorCode(error.code());
    }
    AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
    return pinMessage;
  }

  /**
   * Builds the failure reply and clears the command state, since the early returns in execute skip
   * the normal reset.
   */
  private Message getErrorMessage(ErrorCode errorCode) {
    Message executionMessage = new ReadCardMessage();
    executionMessage.setCommandId(getDetails().getCommandId());
    executionMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
    executionMessage.setErrorCode(errorCode.code());
    AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
    return executionMessage;
  }

  private native EnterPinMessage EnterPin(
      Context context,
      String amount,
      String currency,
      String langCode,
      String message,
      String spin,
      String pan);

  @Override
  public Command copy() {
    return new EnterPinCommand(this);
  }

  @Override
  public long getDefaultTimeout() {
    return 30 * 1000;
  }
}
