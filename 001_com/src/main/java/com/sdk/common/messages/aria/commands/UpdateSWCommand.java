/*
 * Starts a software download from the file, hash and size in the command details, and replies with
 * an UpdateSWMessage whose error code reflects the downloader status or the terminal install
 * state. UpdateSWError supplies the status codes, several of which share the value 0. The command
 * is flagged active in AbstractLogic while execute runs.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.SoftwareDownloader;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.UpdateSWCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.UpdateSWMessage;

public class UpdateSWCommand extends Command<UpdateSWCommandDetails> {

    public enum UpdateSWError implements ErrorCode {
        SUCCESS(0),
        DOWNLOAD_IN_QUEUE(0),
        DOWNLOAD_IN_QUEUE_BUT_NOT_START(1),
        DOWNLOAD_IN_PROGRESS(2),
        ERROR_DOWNLOADED_INCORRECT_HASH(100),
        ERROR_DOWNLOADED_INCORRECT_FILE(101),
        ERROR_DOWNLOAD_RESTARTED(0),
                ;

        private final int code;

        UpdateSWError(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_UPGRADE_SW;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // Combines module and status into one number: with a module value of 7,
            // ERROR_DOWNLOADED_INCORRECT_HASH yields "7100" and every 0-valued status yields
            // "7000".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }

        /**
         * Returns the first constant in declaration order with the given value, so lookup(0) gives
         * SUCCESS, never DOWNLOAD_IN_QUEUE or ERROR_DOWNLOAD_RESTARTED; an unknown value gives
         * null.
         */
        static UpdateSWError lookup(int code) {
            for (UpdateSWError errorCodes : values()) {
                if (errorCodes.getValue() == code) {
                    return errorCodes;
                }
            }
            return null;
        }
    }

    public UpdateSWCommand(UpdateSWCommand setSWCommand) {
        super(setSWCommand);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        UpdateSWMessage message = new UpdateSWMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // The status is sampled before start; it is read again after start only when none was set
        // yet, so an earlier status is what gets reported.
        ErrorCode result = SoftwareDownloader.getInstance().getStatus();
        SoftwareDownloader.getInstance().start(context, details.getFile(), details.getHash(), getSize());
        if (result == null) {
            result = SoftwareDownloader.getInstance().getStatus();
        }
        // This is an identity check: only the SUCCESS constant, not other 0-valued ones such as
        // DOWNLOAD_IN_QUEUE, hands the result over to the terminal's install state.
        if (result == UpdateSWCommand.UpdateSWError.SUCCESS) {
            result = AbstractTerminal.getInstance().getInstallState();
        }
        message.setErrorCode(result.code());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    private long getSize() {
        long size = 0L;
        try {
            // A null or non-numeric size makes parseLong throw and leaves the size at 0.
            size = Long.parseLong(details.getSize());
        } catch (Exception e) {
        }
        return size;
    }

    @Override
    public Command copy() {
        return new UpdateSWCommand(this);
    }
}
