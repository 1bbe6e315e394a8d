/*
 * Ends a server flow. For any flow other than "LOCAL" it records in EndpointDatabase that the
 * endpoint must be sent, together with the flow id, step id and the command's set-variables. For
 * the "LOCAL" flow it deletes that flow's stored details instead. It then answers with an OK
 * FinishMessage carrying the command id and terminal serial.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.FinishCommandDetails;
import com.sdk.common.messages.terminal.FinishMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.preferences.endpoint.EndpointDatabase;

public class FinishCommand extends Command<FinishCommandDetails> {

    public FinishCommand(Command command) {
        super(command);
    }

    public FinishCommand(){}

    @Override
    public long getDefaultTimeout() {
        return 300000;
    }

    @Override
    public FinishCommand copy() {
        return new FinishCommand(this);
    }

    @Override
    public Message execute(Context context) {
        // The current-command flag brackets the database work and is cleared just before the reply
        // is returned.
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        EndpointDatabase db = EndpointDatabase.getInstance();
        // equals is called on the flow id, so it must be non-null; the match against "LOCAL" is
        // case-sensitive.
        if (!getDetails().getFlowId().equals("LOCAL")) {
            db.setNeedSendEndpoint(context, true);
            db.setFlowId(context, getDetails().getFlowId());
            db.setStepId(context, getDetails().getStepId());
            // Stores the set-variables held on this command, so whatever was set on it before
            // execute is what reaches the endpoint record.
            db.setVariables(context, getSetVars());
        } else {
            DatabaseService.getInstance().getService().flowDetailsDAO().removeFlowById("LOCAL");
        }

        FinishMessage finishMessage = new FinishMessage();
        finishMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        finishMessage.setCommandId(details.getCommandId());
        finishMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return finishMessage;
    }
}
