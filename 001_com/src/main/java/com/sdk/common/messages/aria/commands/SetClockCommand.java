/*
 * Applies a date and time received in a command to the terminal clock and answers with a
 * SetClockMessage carrying the command id, the terminal serial number and a success code. The
 * current command is marked active in AbstractLogic while execute runs and is cleared before the
 * reply is returned.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.SetClockCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.SetClockMessage;

public class SetClockCommand extends Command<SetClockCommandDetails> {

    public SetClockCommand(SetClockCommand command) {
        super(command);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        SetClockMessage response = new SetClockMessage();
        response.setCommandId(details.getCommandId());
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());
        AbstractTerminal.getInstance().setDateTime(context, details.getDate(), details.getTime());
        // The reported code is ERROR_OK whenever setDateTime returns normally; setDateTime's
        // outcome is not checked.
        response.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return response;
    }

    @Override
    public Command copy() {
        return new SetClockCommand(this);
    }
}
