/*
 * Finishes an ECR transaction step by reading the result error code from its details, showing a
 * result screen when a timeout applies and, in ECR mode, removing the card and publishing an
 * EcrData result. That result carries the receipt, plus the transaction id and receipt number
 * taken from the set variables. The control id fields are instance state that execute reassigns
 * before createOptionByControlId reads them, so the two must keep that order.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.entities.EcrData;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.EcrResultCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.EcrResultMessage;
import com.sdk.common.messages.terminal.Message;

import java.util.ArrayList;
import java.util.List;

public class EcrResultCommand extends Command<EcrResultCommandDetails> {

  /**
   * Error codes for this command; code() packs module and error value, so a module value of 7 with
   * ERROR_CODE_IS_NULL gives "7001".
   */
  enum EcrResultErrors implements ErrorCode {
    ERROR_CODE_IS_NULL(1);
    private final int code;

    EcrResultErrors(int i) {
      this.code = i;
    }

    @Override
    public ErrorModules getModuleCode() {
      return ErrorModules.MODULE_COMMAND_ECR_RESULT;
    }

    @Override
    public int getValue() {
      return code;
    }

    @Override
    public String code() {
      return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
  }

  /**
   * Control ids compared by createOptionByControlId; execute overwrites them per branch, so they
   * hold the layout of the last screen built.
   */
  private int CODE_CONTROL_ID = 1;
  private int MESSAGE_CONTROL_ID = 2;
  private int CONTINUE_BUTTON_CONTROL_ID = 3;
  public static final String SUCCESS_CODE = "0";
  /**
   * Chooses the default timeout: 10 s after an error screen, 1.5 s after success; a user-cancelled
   * result leaves the previous value.
   */
  private boolean isError;

  @Override
  public Message execute(Context context) {
    AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
    EcrResultMessage ecrResultMessage = new EcrResultMessage();
    ecrResultMessage.setCommandId(details != null ? details.getCommandId() : null);
    ecrResultMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
    // Starts as OK and is replaced only when details or its error code is missing, so a failed
    // transaction still yields an OK reply message.
    ecrResultMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
    if (details != null && details.getErrorCode() != null) {

      int screenId = 0;
      List<Option> options = null;
      boolean isCancelTimeout = false;

      // Three outcomes: the OK code builds screen 115 with message and continue controls, the
      // user-cancelled code shows no screen, and any other code builds screen 106 with code,
      // message and continue controls.
      if (details.getErrorCode().equals(ErrorCode.CommonErrors.ERROR_OK.code())) {
        screenId = 115;
        MESSAGE_CONTROL_ID = 1;
        CONTINUE_BUTTON_CONTROL_ID = 3;

        options =
            new ArrayList<Option>() {
              {
                add(createOptionByControlId(MESSAGE_CONTROL_ID));
                add(createOptionByControlId(CONTINUE_BUTTON_CONTROL_ID));
              }
            };
        isError = false;
      } else if (details.getErrorCode().equals(ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code()))
        isCancelTimeout = true;
      else {
        screenId = 106;
        CODE_CONTROL_ID = 1;
        MESSAGE_CONTROL_ID = 2;
        CONTINUE_BUTTON_CONTROL_ID = 3;

        options =
            new ArrayList<Option>() {
              {
                add(createOptionByControlId(CODE_CONTROL_ID));
                add(createOptionByControlId(MESSAGE_CONTROL_ID));
                add(createOptionByControlId(CONTINUE_BUTTON_CONTROL_ID));
              }
            };
        isError = true;
      }

      // isError is already assigned by the branches above when the timeout is read; a timeout of
      // zero or less also suppresses the screen.
      long timeout = getTimeout();
      if (!isCancelTimeout && timeout > 0) {
        AbstractLogic.getInstance().showForm(screenId, options, timeout);
      }
      if (AbstractLogic.getInstance().isECR()) {
        AbstractLogic.getInstance().removeCard("");
        AbstractLogic.getInstance()
            .lock(
                () -> {
                  EcrData ed = new EcrData(details.getErc());
                  // Success is true only when the error code is exactly "0".
                  ed.setSuccess(SUCCESS_CODE.equals(details.getErrorCode()));
                  ed.setAriaErrCode(details.getErrorCode());
                  // The receipt is copied into the result before clearReceipt empties it, so these
                  // two steps must keep this order.
                  ed.setReceipt(AbstractLogic.getInstance().getReceipt());
                  ed.setUUID(getTrxId());
                  ed.setInvoice(getRecNo());
                  AbstractLogic.getInstance().setECRResult(ed);
                  AbstractLogic.getInstance().clearReceipt();
                });
      }
      AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
      return ecrResultMessage;
    } else {
      ecrResultMessage.setErrorCode(EcrResultErrors.ERROR_CODE_IS_NULL.code());
      AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
      return ecrResultMessage;
    }
  }

  /**
   * Returns the value of the first set variable named BOT_RCPT_NO or LS_TR_RCPT_NO, or null when
   * there are no set variables or none matches.
   */
  private String getRecNo() {
    if (setVars == null) return null;
    for (CommandAction.SetVar sv : setVars) {
      if (sv.getVar().equals("BOT_RCPT_NO") || sv.getVar().equals("LS_TR_RCPT_NO"))
        return sv.getValue();
    }
    return null;
  }

  /**
   * Same search as getRecNo, for the transaction id variables BOT_TR_ID or LS_TR_ID.
   */
  private String getTrxId() {
    if (setVars == null) return null;
    for (CommandAction.SetVar sv : setVars) {
      if (sv.getVar().equals("BOT_TR_ID") || sv.getVar().equals("LS_TR_ID")) return sv.getValue();
    }
    return null;
  }

  /**
   * Builds one screen control with a single parameter of id "1"; every control but the continue
   * button is STATIC, code and message controls both show the response code description, and the
   * button gets an empty value.
   */
  private Option createOptionByControlId(int controlId) {
    Option option =
        new Option() {
          {
            setControlId(String.valueOf(controlId));
            if (controlId != CONTINUE_BUTTON_CONTROL_ID) setControlType("STATIC");
          }
        };

    List<Option.Params> params = new ArrayList<>();
    params.add(
        new Option.Params() {
          {
            String messageId = "1", value = "";
            setParamId(messageId);
            if (controlId == CODE_CONTROL_ID) {
              value = details.getErc().getRespCodeDesc();
            } else if (controlId == MESSAGE_CONTROL_ID) {
              value = details.getErc().getRespCodeDesc();
            } else if (controlId == CONTINUE_BUTTON_CONTROL_ID) value = "";
            setValue(value);
          }
        });

    option.setParams(params);
    return option;
  }

  public EcrResultCommand(EcrResultCommand other) {
    super(other);
  }

  public EcrResultCommand() {}

  @Override
  public Command copy() {
    return new EcrResultCommand(this);
  }

  @Override
  public long getDefaultTimeout() {
    return isError ? 10000 : 1500;
  }
}
