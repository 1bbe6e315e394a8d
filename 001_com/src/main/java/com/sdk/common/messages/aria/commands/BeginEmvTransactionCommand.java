/*
 * Starts an EMV card transaction through the native ReadCard library and returns the message that
 * native code builds. execute marks the command as running in AbstractLogic and reads the
 * transaction type, amounts, currency and SPIN from the details. When the crypto device has DUKPT
 * enabled, it also reads the KSN before the native call. After the call, a non-empty PIN block
 * gets the KSN appended and the device KSN is advanced. The command ID and terminal serial are
 * then set on the message and the running state is cleared.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.BeginEmvTrxCommandDetails;
import com.sdk.common.messages.terminal.BeginEmvTransactionMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.utils.ErrorForm;

@SuppressWarnings("unused")
public class BeginEmvTransactionCommand extends Command<BeginEmvTrxCommandDetails> {

    static {
        System.loadLibrary("ReadCard");
    }

    public BeginEmvTransactionCommand(BeginEmvTransactionCommand c) { super(c); }

    @Override
    public Message execute(Context ctx) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        String emvTrxTypeToCPP = details.getEmvTrxType();
        String amountToCPP = details.getAmount();
        String amountOtherToCpp = details.getAmountOther();
        String currencyToCPP = details.getCurrency();
        String SPIN = details.getSPIN();
        String KSN = null;
        ErrorCode errorCode = null;

        // The KSN is read before the native call, so the value appended to the PIN block is the
        // one in effect while the PIN was captured; a read failure leaves KSN null and keeps its
        // error code for the end of execute.
        if(AbstractTerminal.getInstance().getCryptoDevice().isEnableDUKPT()) {
            try {
                KSN = AbstractTerminal.getInstance().getCryptoDevice().getKSNStr();
            } catch (CryptoDeviceException e) {
                errorCode = e.getErrorCode();
                new ErrorForm(e, 5000).show();
            }
        }

        BeginEmvTransactionMessage beginEmvTransactionMessage = BeginTransaction(ctx, getTimeout(), emvTrxTypeToCPP, amountToCPP, amountOtherToCpp, currencyToCPP, SPIN);

        if(AbstractTerminal.getInstance().getCryptoDevice().isEnableDUKPT()) {
            String pinBlock = beginEmvTransactionMessage.getPinBlock();
            if(pinBlock != null && !pinBlock.isEmpty()) {
                // If reading the KSN failed, the PIN block is stored back unchanged, without a KSN
                // suffix.
                if(KSN != null)
                    pinBlock += KSN; // added KSN for DUKPT
                beginEmvTransactionMessage.setPinBlock(pinBlock);

                try {
                    // Advanced only when a PIN block came back, so each PIN entry uses one KSN; a
                    // failure here sets its error code on the message.
                    AbstractTerminal.getInstance().getCryptoDevice().increaseKSN();
                } catch (CryptoDeviceException ex) {
                    beginEmvTransactionMessage.setErrorCode(ex.getErrorCode().code());
                }
            }
        }

        beginEmvTransactionMessage.setCommandId(details.getCommandId());
        beginEmvTransactionMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // Applied after any increaseKSN error, so a failure to read the KSN overrides that code in
        // the returned message.
        if(errorCode != null)
            beginEmvTransactionMessage.setErrorCode(errorCode.code());

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return beginEmvTransactionMessage;
    }

    @Override
    public Command copy() {
        return new BeginEmvTransactionCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 45000; // 45s
    }

    private native BeginEmvTransactionMessage BeginTransaction(Context ctx, long timeout, String emvTrxType, String amount, String amountOther, String currency, String SPIN);
}
