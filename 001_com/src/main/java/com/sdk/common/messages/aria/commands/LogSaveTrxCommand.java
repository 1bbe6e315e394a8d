/*
 * Stores transaction log fields from the command details in the database, keyed by the TR_ID
 * entry. If the database already has a non-empty TR_ID row for that transaction, only TR_CANCELLED
 * is rewritten, by removing the old row and adding a new one. Otherwise every entry of the details
 * map is stored through LogSaveData.getLogSaveDataList. A missing map or a missing or empty TR_ID
 * skips all storage, and the reply is a new ExecFlowMessage in every case.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.LogSaveTrxCommandDetails;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.messages.terminal.ExecFlowMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.DatabaseService;

public class LogSaveTrxCommand extends Command<LogSaveTrxCommandDetails> {

    public LogSaveTrxCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        if (details.getData() != null) {
            // Stays "" if the cast below fails, which then skips saving.
            String trxId = "";
            try {
                // A non-String TR_ID makes the cast throw, and the empty catch leaves trxId as "".
                trxId = (String) details.getData().get("TR_ID");
            } catch (Exception ex) {}

            if (trxId != null && !trxId.isEmpty()) {
                // Checks whether this transaction was logged before, to choose between an update
                // and a first save.
                LogSaveData logSaveData = DatabaseService.getInstance().getService().logSaveDataDAO()
                        .getDataByNameAndTrxId("TR_ID", trxId);

                if (logSaveData != null && logSaveData.getFieldValue() != null && !logSaveData.getFieldValue().isEmpty()) {
                    // Сохранить в базе данных только значение параметра TR_CANCELLED
                    String strCancelled = (String) details.getData().get("TR_CANCELLED");
                    // The remove runs before the add so the transaction keeps a single
                    // TR_CANCELLED row.
                    DatabaseService.getInstance().getService().logSaveDataDAO().remove("TR_CANCELLED", trxId);
                    DatabaseService.getInstance().getService().logSaveDataDAO().add(new LogSaveData(trxId, "TR_CANCELLED", strCancelled));
                } else {
                    // First save for this transaction: each entry of the details map becomes a
                    // LogSaveData row.
                    DatabaseService.getInstance().getService().logSaveDataDAO().addAll(LogSaveData.getLogSaveDataList(details.getData()));
                }
            }
        }
        Message message = new ExecFlowMessage();
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public LogSaveTrxCommand copy() {
        return new LogSaveTrxCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        // 5 * 60 * 1000 ms, that is five minutes.
        return 5 * 60 * 1000;
    }
}
