/*
 * Finds a stored transaction log and exposes all of its fields as setVars. It first looks up one
 * row whose field name and value equal the details' param and value, then takes that row's
 * transaction id. It loads every row of that transaction and adds each one as a setVar whose name
 * carries the LS_ prefix. The reply carries the command id, the terminal serial number, and either
 * the OK code or LOG_NOT_FOUND.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.LogSearchCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.messages.terminal.LogSearchMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;

import java.util.ArrayList;
import java.util.List;

public class LogSearchCommand extends Command<LogSearchCommandDetails> {

    /**
     * Error codes specific to this command, placed under the log search module.
     */
    enum LogSearchErrors implements ErrorCode {
        LOG_NOT_FOUND(1);

        private final int code;
        LogSearchErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_LOG_SEARCH;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // Joins module and local code into one number: a module value of 7 with LOG_NOT_FOUND
            // (1) gives "7001".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

    public LogSearchCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        LogSearchMessage logSearchMessage = new LogSearchMessage();
        logSearchMessage.setCommandId(details.getCommandId());
        logSearchMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        LogSaveDataDAO logSaveDataDAO = DatabaseService.getInstance().getService().logSaveDataDAO();

        LogSaveData trxData = logSaveDataDAO.getDataByNameAndValue(
                getDetails().getParam(),
                getDetails().getValue());

        if (trxData != null) {
            List<CommandAction.SetVar> setVars = getSetVars();
            // getSetVars may give null here, so a new list is started before the log fields are
            // appended.
            if (setVars == null) {
                setVars = new ArrayList<>();
            }

            // The matched row only supplies the transaction id; the setVars come from every row
            // stored for that transaction.
            List<LogSaveData> logData = logSaveDataDAO.getDataByTrxId(trxData.getTrxId());

            for (LogSaveData data : logData) {
                // A stored field TR_ID, for example, becomes the setVar LS_TR_ID.
                setVars.add(new CommandAction.SetVar(
                        "LS_" + data.getFieldName(),
                        data.getFieldValue()));
            }
            setSetVars(setVars);

            logSearchMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        } else {
            // No row matched the param/value pair, and setVars are left untouched.
            logSearchMessage.setErrorCode(LogSearchErrors.LOG_NOT_FOUND.code());
        }

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return logSearchMessage;
    }

    @Override
    public LogSearchCommand copy() {
        return new LogSearchCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 5 * 60 * 1000;
    }
}
