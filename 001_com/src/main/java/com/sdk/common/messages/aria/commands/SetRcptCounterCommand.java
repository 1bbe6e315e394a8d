/*
 * Writes the receipt number from the command's details into ReceiptNumberDatabase. It then answers
 * with an OK NoOpMessage holding the command id and terminal serial number. The work is bracketed
 * by setting the current command state to true and back to false.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.SetRcptCounterCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.NoOpMessage;
import com.sdk.common.utils.database.preferences.recept.ReceiptNumberDatabase;

/**
 * Sets the stored receipt number that SYS_RCPT_NO and offline transactions read.
 */
public class SetRcptCounterCommand extends Command<SetRcptCounterCommandDetails> {

    public SetRcptCounterCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        // The number is stored before the answer is built, so if storing throws, no OK message is
        // produced. Details must be non-null here.
        ReceiptNumberDatabase.getInstance().setRcptNo(context, details.getRcptNo());
        // No dedicated reply type is used; the answer is the same NoOpMessage that NoOpCommand
        // sends, but without set vars.
        NoOpMessage message = new NoOpMessage();
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public SetRcptCounterCommand copy() {
        return new SetRcptCounterCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }
}
