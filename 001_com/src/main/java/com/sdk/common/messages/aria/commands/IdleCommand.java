/*
 * Waits in the idle state for a command from the cash register and reports it to the server.
 * execute starts the cashbox service on a background thread and can show a form without blocking.
 * It then polls AbstractLogic every 50 ms until an EcrCommand appears or the timeout passes. A
 * command that is found is copied into the IdleMessage and cleared from AbstractLogic, so it is
 * handed over once. Finally the message's set-variables are stored on this command.
 */
package com.sdk.common.messages.aria.commands;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.IdleCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.IdleMessage;
import com.sdk.common.messages.terminal.Message;

import java.util.ArrayList;
import java.util.List;

public class IdleCommand extends Command<IdleCommandDetails> {

    public IdleCommand(Command command) {
        super(command);
    }

    @Override
    public long getDefaultTimeout() {
        // Five minutes (300000 ms) of waiting for a register command before the reply becomes a
        // user timeout.
        return 300000;
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        final IdleMessage idleMessage = new IdleMessage();

        if (details != null) {
            idleMessage.setCommandId(details.getCommandId());
        }

        idleMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        idleMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // Start of the wait window measured by isTimeout.
        long beginTime = System.currentTimeMillis();

        startCashboxService(context);

        if (details.getFormId() != null) {
            // showFormAsync returns at once, so the form stays up while the loop below polls.
            AbstractLogic.getInstance().showFormAsync(Integer.parseInt(details.getFormId()), details.getCommandOptionList());
        }

        boolean needWait = true;
        while (needWait) {
            // The lambda returns true to keep polling, when there is no command yet or the
            // deadline has passed. It returns false once a command has been copied. Reading and
            // clearing the EcrCommand both happen inside this one lockWithResult call.
            needWait = (Boolean) AbstractLogic.getInstance().lockWithResult(() -> {
                EcrCommand ecrCommand = AbstractLogic.getInstance().getEcrCommand();
                if (ecrCommand == null || isTimeout(beginTime, getDefaultTimeout())) {
                    AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                    return true;
                }

                // Optional fields are copied only when set, and a receipt number must also be
                // non-empty. Operation, the local-logic flag and its command list are copied every
                // time.
                if (ecrCommand.getCurrency() != null)
                    idleMessage.setCurrency(String.valueOf(ecrCommand.getCurrency()));
                if (ecrCommand.getAmount() != null)
                    idleMessage.setAmount(String.valueOf(ecrCommand.getAmount()));
                if (ecrCommand.getReceiptNum() != null && !ecrCommand.getReceiptNum().isEmpty())
                    idleMessage.setReceiptNum(ecrCommand.getReceiptNum());
                if (ecrCommand.getRrn() != null)
                    idleMessage.setRrn(ecrCommand.getRrn());
                if (ecrCommand.getMerchantId() != null)
                    idleMessage.setMerchantId(ecrCommand.getMerchantId());
                if (ecrCommand.getEcrParam() != null)
                    idleMessage.setEcrParam(String.valueOf(ecrCommand.getEcrParam()));
                if (ecrCommand.getToken() != null)
                    idleMessage.setToken(String.valueOf(ecrCommand.getToken()));
                idleMessage.setOperation(String.valueOf(ecrCommand.getOperation()));
                idleMessage.setLocalLogic(ecrCommand.isLocalLogic());
                idleMessage.setCommandsOfLocalLogic(ecrCommand.getCommandsOfLocalLogic());
                // Handed to the server once, so the IDLE after this transaction does not start it again.
                AbstractLogic.getInstance().setECRCommand(null);

                AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                return false;
            });

            // The deadline is checked after each poll. A command taken in the same pass in which
            // the deadline passes still ends with the user-timeout code.
            if ( !isTimeout(beginTime, getDefaultTimeout()) ) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag rather than swallowing it; the loop itself keeps
                    // going.
                    Thread.currentThread().interrupt();
                }
            } else {
                idleMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_USER_TIMEOUT.code());
                break;
            }
        }
        // Copies the reply's set-variables into a new list on the command, giving an empty list
        // when the reply has none.
        List<CommandAction.SetVar> setVarsList = new ArrayList<>();
        List<CommandAction.SetVar> messageSetVars = idleMessage.getSetVars();
        if (messageSetVars != null && !messageSetVars.isEmpty())
            setVarsList.addAll(messageSetVars);
        setSetVars(setVarsList);
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return idleMessage;
    }

    @Override
    public IdleCommand copy() {
        return new IdleCommand(this);
    }

    /**
     * A negative timeout never expires. Otherwise the deadline has a 20 ms margin: with a 300000
     * ms timeout and beginTime 1000, the check first becomes true at 301021, when the elapsed time
     * is 300021.
     */
    private boolean isTimeout(long beginTime, long timeout) {
        if (timeout < 0) {
            return false;
        }

        return System.currentTimeMillis() - beginTime > timeout + 20;
    }

    /**
     * Runs on its own thread so execute does not wait for the service start. It targets
     * CashboxService in this app's package with a CHECK_SETTINGS extra, and from Android O on it
     * uses startForegroundService.
     */
    private void startCashboxService(Context context) {
        new Thread() {
            @Override
            public void run() {
                String packageName = context.getPackageName();
                ComponentName cashboxServiceName = new ComponentName(packageName,"com.torrovik.cardterminal.CashboxService");
                Intent intent = new Intent();
                intent.putExtra("CHECK_SETTINGS", "");
                intent.setComponent(cashboxServiceName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        }.start();
    }
}
