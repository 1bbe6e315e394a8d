/*
 * Prints every stored offline transaction log row as one receipt. execute marks the command as
 * running and puts the text from getReceipt into the inherited print details. It then delegates
 * printing to the inherited execute and copies that call's error code into a
 * PrintOfflineLogMessage before clearing the running flag.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.PrintMessage;
import com.sdk.common.messages.terminal.PrintOfflineLogMessage;
import com.sdk.common.services.DatabaseService;

import java.util.List;

public class PrintOfflineLogCommand extends PrintCommand {

    public PrintOfflineLogCommand(PrintCommand command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), true);
        // The log text goes into the shared details before delegating, and the cast below expects
        // the inherited execute to return a PrintMessage.
        super.getDetails().setReceipt(getReceipt());

        PrintMessage printMessage = (PrintMessage)super.execute(context);

        PrintOfflineLogMessage msg = new PrintOfflineLogMessage();
        msg.setCommandId(this.details.getCommandId());
        msg.setTerminalSN(AbstractTerminal.getInstance().getSN());
        msg.setErrorCode(printMessage.getErrorCode());

        AbstractLogic.getInstance().setCurrentCommandState(this.getCommand(), false);

        return msg;
    }

    @Override
    public PrintOfflineLogCommand copy() {
        return new PrintOfflineLogCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        // 300000 ms, that is five minutes.
        return (1000 * 60 * 5);
    }

    private String getReceipt() {
        List<LogSaveData> all = DatabaseService.getInstance().getService().logSaveDataDAO().getAll();
        StringBuilder printBuffer = new StringBuilder();
        String trxId = "";
        for (LogSaveData data : all) {
            String line;
            // A separator line opens each new trxId group, and rows with a null trxId never open a
            // group, so they print under whatever group came before.
            if ((data.getTrxId() != null) && !trxId.equals(data.getTrxId())) {
                trxId = data.getTrxId();
                printBuffer.append("\r\n").append("           **********           ").append("\r\n");
            }
            String leftColumn = data.getFieldName();
            String rightColumn = data.getFieldValue();

            // The receipt is 32 columns wide, and a longer "name: value" line is cut only once, so
            // 70 characters print as 32 plus a 38-character second line.
            if ((line = leftColumn + ": " + rightColumn).length() <= 32) {
                printBuffer.append(line).append("\r\n");
            } else {
                printBuffer.append(line.substring(0, 32)).append("\r\n");
                printBuffer.append(line.substring(32)).append("\r\n");
            }
        }
        // Four trailing blank lines; with no stored rows the receipt consists of these alone.
        printBuffer.append("\r\n\r\n\r\n\r\n");
        return printBuffer.toString();
    }

}
