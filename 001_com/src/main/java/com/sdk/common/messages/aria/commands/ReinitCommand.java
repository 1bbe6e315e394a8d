package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ReinitCommandDetails;
import com.sdk.common.messages.terminal.Message;

/**
 * Asks the terminal to start a new session. The command loop stops at it and sends a new
 * InitMessage, so it answers nothing.
 */
public class ReinitCommand extends Command<ReinitCommandDetails> {

    public ReinitCommand(Command command) {
        super(command);
    }

    public ReinitCommand() {}

    @Override
    public Message execute(Context context) {
        return null;
    }

    @Override
    public ReinitCommand copy() {
        return new ReinitCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }
}
