/*
 * Stores the data from its details under the set variable named in the details, then returns an OK
 * EncryptMessage with the command id and terminal serial number, marking the command state active
 * while it runs.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.EncryptCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.EncryptMessage;
import com.sdk.common.messages.terminal.Message;

public class EncryptCommand extends Command<EncryptCommandDetails> {

  enum EncryptErrors implements ErrorCode {
    ENCRYPT_IS_NOT_SUCCESS(1);

    private final int code;

    EncryptErrors(int i) {
      this.code = i;
    }

    @Override
    public ErrorModules getModuleCode() {
      return ErrorModules.MODULE_COMMAND_ENCRYPT;
    }

    @Override
    public int getValue() {
      return code;
    }

    @Override
    public String code() {
      // Combines module and error value, e.g. a module value of 7 with ENCRYPT_IS_NOT_SUCCESS
      // gives "7001".
      return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
  }

  public EncryptCommand() {}

  public EncryptCommand(Command other) {
    super(other);
  }

  @Override
  public Message execute(Context context) {

    AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
    EncryptMessage encryptMessage = new EncryptMessage();
    encryptMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
    encryptMessage.setCommandId(details.getCommandId());
    encryptMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

    // The data is stored as is; no encryption is applied here
    String encryptString = getDetails().getData();
    // With no set-variable list nothing is stored; otherwise every variable with a matching name
    // is overwritten, and a new one is appended only if none matched.
    if (getSetVars() != null) {
      boolean finded = false;
      for (int i = 0; i < getSetVars().size(); i++) {
        if (getSetVars().get(i).getVar().equals(getDetails().getVariable())) {
          getSetVars().get(i).setValue(encryptString);
          finded = true;
        }
      }
      if (!finded) {
        getSetVars().add(new CommandAction.SetVar(getDetails().getVariable(), encryptString));
      }
    }
    AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
    return encryptMessage;
  }

  @Override
  public EncryptCommand copy() {
    return new EncryptCommand(this);
  }

  @Override
  public long getDefaultTimeout() {
    // 5 × 60 × 1000 = 300000 ms, five minutes.
    return 5 * 60 * 1000;
  }
}
