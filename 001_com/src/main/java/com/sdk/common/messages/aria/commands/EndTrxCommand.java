/*
 * Ends a transaction: from the error code in its details it shows a success screen, an error
 * screen or no screen, and in ECR mode removes the card and publishes an EcrData result with the
 * error message and receipt. A missing details object, a missing error code or any non-null silent
 * value ends the command early with nothing shown. Every return path resets the command state and
 * returns null.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.entities.EcrData;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.EndTrxCommandDetails;
import com.sdk.common.messages.terminal.Message;

import java.util.ArrayList;
import java.util.List;

public class EndTrxCommand extends Command<EndTrxCommandDetails> {

  /**
   * Read by createOptionByControlId and reassigned in execute before the options are built.
   */
  private int CODE_CONTROL_ID = 1;
  private int MESSAGE_CONTROL_ID = 2;
  private int CONTINUE_BUTTON_CONTROL_ID = 3;
  public static final String SUCCESS_CODE = "0";
  public static final String CANCELLED_BY_USER_OR_USER_TIMEOUT = "2000";

  public static final String REFUSED_BY_HOST = "2000001";

  /**
   * Drives getDefaultTimeout: 10 s for an error screen, 1.5 s for success, unchanged after a user
   * cancel.
   */
  private boolean isError;

  public EndTrxCommand() {}

  public EndTrxCommand(EndTrxCommand other) {
    super(other);
  }

  @Override
  public Message execute(Context context) {
    AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

    if (details == null || details.getErrCode() == null) {
      AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
      return null;
    }

    // Any non-null silent value skips both the screen and the ECR result.
    if (details.getSilent() != null) {
      AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
      return null;
    }

    int screenId = 0;
    List<Option> options = null;
    boolean isCancelTimeout = false;

    if (details.getErrCode().equals(ErrorCode.CommonErrors.ERROR_OK.code())) {
      screenId = 115;
      // On success the message control becomes id 1 and the code control id 2, so control 1
      // carries the error message; the code control is not added to this screen.
      MESSAGE_CONTROL_ID = 1;
      CODE_CONTROL_ID = 2;
      CONTINUE_BUTTON_CONTROL_ID = 3;

      options =
          new ArrayList<Option>() {
            {
              add(createOptionByControlId(MESSAGE_CONTROL_ID));
              add(createOptionByControlId(CONTINUE_BUTTON_CONTROL_ID));
            }
          };
      isError = false;
    } else if (details.getErrCode().equals(ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code())) {
      isCancelTimeout = true;
    } else {
      // Error layout on screen 106: control 1 shows the error code, 2 the error message, 3 the
      // continue button.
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

    long timeout = getTimeout();
    if (!isCancelTimeout && timeout > 0) {
      AbstractLogic.getInstance().showForm(screenId, options, timeout);
    }

    if (AbstractLogic.getInstance().isECR()) {
      AbstractLogic.getInstance().removeCard("");
      AbstractLogic.getInstance()
          .lock(
              () -> {
                EcrData ed = new EcrData(details.getEcrData());
                // Success is true only when the error code is exactly "0".
                ed.setSuccess(SUCCESS_CODE.equals(details.getErrCode()));
                ed.setAriaErrCode(details.getErrCode());
                // For example, message "Declined" and code "05" give "Error message:Declined.
                // ErrorCode:05".
                ed.setAriaErrMessage(
                    "Error message:"
                        + details.getErrMessage()
                        + ". ErrorCode:"
                        + details.getErrCode());
                // The receipt is read before clearReceipt empties it.
                ed.setReceipt(AbstractLogic.getInstance().getReceipt());
                AbstractLogic.getInstance().setECRResult(ed);
                AbstractLogic.getInstance().clearReceipt();
              });
    }
    AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

    return null;
  }

  /**
   * Each control gets one parameter with id "1" whose value is the error code, the error message,
   * or empty for the button; all controls except the button are STATIC.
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
              value = details.getErrCode();
            } else if (controlId == MESSAGE_CONTROL_ID) {
              value = details.getErrMessage();
            } else if (controlId == CONTINUE_BUTTON_CONTROL_ID) value = "";
            setValue(value);
          }
        });

    option.setParams(params);
    return option;
  }

  @Override
  public Command copy() {

    return new EndTrxCommand(this);
  }

  @Override
  public long getDefaultTimeout() {
    return isError ? 10000 : 1500;
  }
}
