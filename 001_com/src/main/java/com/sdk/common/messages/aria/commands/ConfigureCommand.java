/*
 * Acknowledges a configure command without changing anything. execute returns a message with the
 * common OK code, the command ID and the terminal serial, and marks the command as running only
 * while that message is built. Nothing from the details other than the command ID is read.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ConfigureCommandDetails;
import com.sdk.common.messages.terminal.ConfigureMessage;
import com.sdk.common.messages.terminal.Message;

@SuppressWarnings("unused")
public class ConfigureCommand extends Command<ConfigureCommandDetails> {

    public ConfigureCommand(ConfigureCommand c) { super(c); }

    @Override
    public Message execute(Context applicationContext) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        ConfigureMessage configureMessage = new ConfigureMessage();
        configureMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        configureMessage.setCommandId(details.getCommandId());
        configureMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return configureMessage;
    }

    @Override
    public Command copy() {
        return new ConfigureCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }
}
