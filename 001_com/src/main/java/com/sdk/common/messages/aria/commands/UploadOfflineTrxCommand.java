/*
 * Answers with one page of stored offline transactions. collectMessageFromDB builds the message
 * starting at the FROM value in the details, and the same value is then written into the reply's
 * from field. The running state brackets the work as in the other commands.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.UploadOfflineTrxCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.UploadOfflineTrxMessage;

/**
 * Answers with one page of the offline transactions, starting at FROM.
 */
public class UploadOfflineTrxCommand extends Command<UploadOfflineTrxCommandDetails> {

    public UploadOfflineTrxCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        // Nothing here is caught, so once this call returns, the reply is always marked OK.
        UploadOfflineTrxMessage message = UploadOfflineTrxMessage.collectMessageFromDB(details.getFrom());
        // FROM is set on the reply again after collection, so the answer always echoes the
        // requested starting point.
        message.setFrom(details.getFrom());
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public UploadOfflineTrxCommand copy() {
        return new UploadOfflineTrxCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }
}
