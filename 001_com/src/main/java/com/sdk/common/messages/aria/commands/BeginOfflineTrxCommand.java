/*
 * Starts an offline transaction through the native ReadCard library and fills in the returned
 * message on the Java side. execute passes the transaction type, amount and currency, with the
 * command timeout, to native code. It then sets the command ID, the terminal serial, a fresh
 * random UUID as transaction ID and a receipt number from ReceiptNumberDatabase. Variables
 * reported by the native result are merged into this command's set-variable list, all between the
 * two setCurrentCommandState calls.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.BeginOfflineTrxCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.BeginOfflineTrxMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.utils.database.preferences.recept.ReceiptNumberDatabase;

import java.util.List;
import java.util.UUID;

@SuppressWarnings("unused")
public class BeginOfflineTrxCommand extends Command<BeginOfflineTrxCommandDetails> {

    static {
        System.loadLibrary("ReadCard");
    }

    public BeginOfflineTrxCommand(Command c) { super(c); }

    @Override
    public Message execute(Context ctx) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        String emvTrxTypeToCPP = details.getEvmTrxType();
        String amountToCPP = details.getAmt();
        String currencyToCPP = details.getCurr();

        BeginOfflineTrxMessage beginOfflineTrxMessage = BeginOfflineTransaction(ctx, getTimeout(), emvTrxTypeToCPP, amountToCPP, currencyToCPP);

        beginOfflineTrxMessage.setCommandId(details.getCommandId());
        beginOfflineTrxMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // A new random UUID is made on every execution, so repeating the command yields a
        // different transaction ID.
        String transactionId = UUID.randomUUID().toString();
        beginOfflineTrxMessage.setTransactionId(transactionId);

        beginOfflineTrxMessage.setRcptNo(ReceiptNumberDatabase.getInstance().getRcptNo(ctx));

        // The message's variables are appended after the command's existing entries; when the
        // command has no list at all, the message's variables are not carried over.
        if(getSetVars() != null) {
            List<CommandAction.SetVar> setVars = getSetVars();
            List<CommandAction.SetVar> beginOfflineSetVars = beginOfflineTrxMessage.getSetVars();

            if(beginOfflineSetVars != null && !beginOfflineSetVars.isEmpty())
                setVars.addAll(beginOfflineSetVars);

            setSetVars(setVars);
        }

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return beginOfflineTrxMessage;
    }

    @Override
    public BeginOfflineTrxCommand copy() {
        return new BeginOfflineTrxCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000; // 5min
    }

    private native BeginOfflineTrxMessage BeginOfflineTransaction(Context ctx, long timeout, String emvTrxType, String amount, String currency);
}
