/*
 * Handles an exec-flow command by saving its details through ExecFlowDatabase and setting the flow
 * flag in ExecFlowPrefDatabase. It then answers with an OK ExecFlowMessage holding the command id
 * and the terminal serial number. The current command state is set true on entry and false just
 * before the return.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.messages.terminal.ExecFlowMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.utils.database.preferences.flow.ExecFlowPrefDatabase;
import com.sdk.common.utils.database.room.flow.ExecFlowDatabase;

/**
 * Stores the flow as the main one and turns flow mode on, so the command loop takes its next
 * commands from the stored flow, starting at its first step.
 */
public class ExecFlowCommand extends Command<ExecFlowCommandDetails> {

    public ExecFlowCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        // The flow is written before the flag is set, so if saving throws, flow mode is not turned
        // on.
        ExecFlowDatabase.getInstance().saveExecFlow(details);
        ExecFlowPrefDatabase.getInstance().setIsFlow(context, true);

        ExecFlowMessage message = new ExecFlowMessage();
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        // Details are read here and by saveExecFlow without a null check, so this command needs
        // details present, unlike NoOpCommand.
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public ExecFlowCommand copy() {
        return new ExecFlowCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }
}
