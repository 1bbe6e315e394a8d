/*
 * Finishes an EMV transaction in native code using the host response fields from the command
 * details: CID2, RC, IAD, the authorisation code and SCR. execute passes them to the native
 * CompleteTransaction and sets the command ID and terminal serial on the returned message. The
 * work is bracketed by setCurrentCommandState. Unlike the begin step, no timeout is passed to
 * native code.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.CompleteEmvTrxCommandDetails;
import com.sdk.common.messages.terminal.CompleteEmvTransactionMessage;
import com.sdk.common.messages.terminal.Message;

@SuppressWarnings("unused")
public class CompleteEmvTransactionCommand extends Command<CompleteEmvTrxCommandDetails> {

    static {
        System.loadLibrary("ReadCard");
    }

    public CompleteEmvTransactionCommand(CompleteEmvTransactionCommand c) { super(c); }

    @Override
    public Message execute(Context ctx) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        String CID2 = details.getCID2();
        String RC = details.getRC();
        String IAD = details.getIAD();
        String authCode = details.getAuthCode();
        String SCR = details.getSCR();

        CompleteEmvTransactionMessage completeEmvTransactionMessage = CompleteTransaction(ctx, CID2, RC, IAD, authCode, SCR);
        completeEmvTransactionMessage.setCommandId(details.getCommandId());
        completeEmvTransactionMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return completeEmvTransactionMessage;
    }

    @Override
    public Command copy() {
        return new CompleteEmvTransactionCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }

    private native CompleteEmvTransactionMessage CompleteTransaction(Context ctx, String CID2, String RC, String IAD, String authCode, String SCR);
}
