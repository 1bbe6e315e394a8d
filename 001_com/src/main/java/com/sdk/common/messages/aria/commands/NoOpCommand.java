/*
 * Answers a no-op command without touching any store. It marks the command as running, builds an
 * OK NoOpMessage with the terminal serial number and the command's set vars, and clears the
 * running mark before returning.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.NoOpCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.NoOpMessage;

/**
 * Does nothing and answers OK with the command's set vars.
 */
public class NoOpCommand extends Command<NoOpCommandDetails> {

    public NoOpCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        NoOpMessage message = new NoOpMessage();
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        // Details may be null here; the message then carries no command id, but the reply is still
        // sent as OK.
        if (details != null) {
            message.setCommandId(details.getCommandId());
        }
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // Set vars come from the command itself, not from details, so they are echoed back whether
        // or not details exist.
        message.setSetVars(getSetVars());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public NoOpCommand copy() {
        return new NoOpCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }
}
