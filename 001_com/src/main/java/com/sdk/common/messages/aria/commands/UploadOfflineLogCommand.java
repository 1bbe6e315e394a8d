/*
 * Builds an UploadOfflineLogMessage from the stored offline log and answers with it, marking the
 * command as running for the duration. A CryptoDeviceException while reading the log does not
 * escape. In that case the answer becomes an empty UploadOfflineLogMessage carrying that
 * exception's error code instead of OK.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.UploadOfflineLogCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.UploadOfflineLogMessage;

/**
 * Answers with the offline log's batch id, log key check value and totals.
 */
public class UploadOfflineLogCommand extends Command<UploadOfflineLogCommandDetails> {

    public UploadOfflineLogCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        UploadOfflineLogMessage message;
        try {
            message = UploadOfflineLogMessage.getCollectLogMessageFromDB();
            // ERROR_OK is set only once getCollectLogMessageFromDB has returned without throwing.
            message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        } catch (CryptoDeviceException e) {
            // The fallback message is newly built, so it holds none of the log data, only the
            // error code and the fields set below.
            message = new UploadOfflineLogMessage();
            message.setErrorCode(e.getErrorCode().code());
        }
        // The command id and serial number are set after the try block, so both success and
        // failure replies carry them.
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public UploadOfflineLogCommand copy() {
        return new UploadOfflineLogCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }
}
