/*
 * Runs a server-sent form command: it can store a DK key in the crypto device and play a melody,
 * then shows the form through AbstractLogic with the command's options and timeout, and turns the
 * outcome into an ExecFormMessage. The reply always carries the command id and terminal serial. It
 * also carries the paper state, "0" when paper is missing and "1" otherwise. The current-command
 * flag in AbstractLogic is set on entry and cleared before each return, including the early return
 * after a crypto failure.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Log;

import com.torrovik.asap.utils.HexUtils;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ExecFormCommandDetails;
import com.sdk.common.messages.terminal.ExecFormMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.ui.FormResult;
import com.sdk.common.utils.ErrorForm;
import com.sdk.common.utils.MelodyHelper;

import java.util.ArrayList;
import java.util.List;

public class ExecFormCommand extends Command<ExecFormCommandDetails> {

    public ExecFormCommand(ExecFormCommand command) {
        super(command);
    }

    @Override
    public long getDefaultTimeout() {
        // Default timeout for this command type; execute reads the value in effect through
        // getTimeout.
        return 30000;
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        final long timeout = getTimeout();
        List<Option> options = details.getCommandOptionList();

        // Stays -1 when the form id is missing or not a number, and that -1 is still passed to
        // showForm.
        int valueFormId = -1;
        ExecFormMessage execFormMessage = new ExecFormMessage();
        execFormMessage.setCommandId(details.getCommandId());
        execFormMessage.setPaperState(AbstractTerminal.getInstance().getPrinter().isPaperMissing() ? "0" : "1");
        execFormMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        try {
            valueFormId = Integer.parseInt(details.getFormId());
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }

        // The key arrives as hex and is saved before the form is shown. If the crypto device
        // rejects it, an error form appears, the reply takes the device's error code and the
        // requested form is never displayed.
        if (details.getDK() != null) {
            try {
                AbstractTerminal.getInstance().getCryptoDevice().saveDK(HexUtils.hexStringToByteArray(details.getDK()));
            } catch (CryptoDeviceException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                new ErrorForm(e,5000).show();
                execFormMessage.setErrorCode(e.getErrorCode().code());
                AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                return execFormMessage;
            }
        }

        // A melody, when present, starts before the form call, which blocks below.
        if (details.getMelody() != null) {
            MelodyHelper.onPlay(details.getMelody(), context);
        }

        // Blocks until the form returns a result or the timeout expires.
        FormResult resultForm = AbstractLogic.getInstance().showForm(valueFormId, options, timeout);
        if (resultForm != null) {
            // On timeout the reply gets the user-timeout code and no results list is set.
            if (resultForm.isExpiredTimeout()) {
                execFormMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_USER_TIMEOUT.code());
            } else {
                execFormMessage.setErrorCode(resultForm.getErrorCode());
                ExecFormMessage.Result result = new ExecFormMessage.Result();
                List<ExecFormMessage.Result> resultList = new ArrayList<>();
                String resultControlTxt = resultForm.getIdControl();
                // Only a non-empty control id with a non-null value produces a result entry;
                // otherwise the reply carries an empty list. The secure flag is sent as "1" or
                // "0".
                if (resultControlTxt != null && resultForm.getValue() != null && !resultControlTxt.isEmpty()) {
                    result.setResultId(resultForm.getIdControl());
                    result.setResultValue(resultForm.getValue());
                    result.setResultSecure(resultForm.isSecure() ? "1" : "0");

                    resultList.add(result);
                }
                execFormMessage.setResultsList(resultList);
            }
        } else {
            // A missing form result is reported as error code "1".
            execFormMessage.setErrorCode("1");
        }
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return execFormMessage;
    }

    @Override
    public Command copy() {
        return new ExecFormCommand(this);
    }
}
