/*
 * Stores the data string from the command details in a named command variable and always reports
 * the common OK code. execute first strips a percent or sharp wrapper from the variable name with
 * ShieldHelper. It then writes the data unchanged into each matching entry of the command's
 * set-variable list, or appends a new entry if none matches.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.DecryptCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.DecryptMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

@SuppressWarnings("unused")
public class DecryptCommand extends Command<DecryptCommandDetails> {
    public DecryptCommand() {
    }

    public DecryptCommand (Command c) {
        super(c);
    }

    @Override
    public Message execute(Context applicationContext) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        DecryptMessage decryptMessage = new DecryptMessage();

        decryptMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        decryptMessage.setCommandId(details.getCommandId());
        decryptMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        String decryptString = getDetails().getData();

        // The name is unwrapped before matching, so a wrapped name and a bare name refer to the
        // same entry in the set-variable list.
        if(ShieldHelper.havePercents(getDetails().getVariable()) || ShieldHelper.haveSharp(getDetails().getVariable())) {
            getDetails().setVariable(ShieldHelper.clearWrapper(getDetails().getVariable()));
        }

        // When the command has no set-variable list, nothing is stored and only the message is
        // returned.
        if(getSetVars() != null) {
            boolean findSetVar = false;
            // The loop does not stop at the first match, so every entry with the same name
            // receives the value.
            for(int i = 0; i < getSetVars().size(); i++) {
                if(getSetVars().get(i).getVar().equals(getDetails().getVariable())) {
                    getSetVars().get(i).setValue(decryptString);
                    findSetVar = true;
                }
            }

            if(!findSetVar)
                getSetVars().add(new CommandAction.SetVar(getDetails().getVariable(), decryptString));
        }

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return decryptMessage;
    }

    @Override
    public DecryptCommand copy() {
        return new DecryptCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000; // 5min
    }

    enum DecryptErrors implements ErrorCode {
        DECRYPT_IS_NOT_SUCCESS(1);

        private final int code;

        DecryptErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_DECRYPT;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue()); // ModuleCode*1000 + ErrorCode
        }
    }
}
