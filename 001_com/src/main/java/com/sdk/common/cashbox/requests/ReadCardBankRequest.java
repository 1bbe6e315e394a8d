/*
 * Local-logic request whose EcrCommand carries only the list of local logic commands and a local
 * logic flag, with amount, currency and operation all set to zero.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Запрос на вызов локальной логики на платежном устройстве.
 *
 */
@SuperBuilder
@Getter
@Setter
public class ReadCardBankRequest extends Request {

    private List<String> commandsOfLocalLogic;

    /**
     * This always returns 0 and has no field behind it, which matches the operation value placed
     * in the command.
     */
    @Override
    public int getOperationCode() {
        return 0;
    }

    @Override
    public Request.TransactionType getType() {
        return TransactionType.READ_CARD_BANK;
    }

    @Override
    public EcrCommand getEcrCommand() {
        // The list is handed over as stored, including null if it was never set, and no merchant
        // id or token is added.
        return EcrCommand.builder()
                .amount(0L)
                .currency(0)
                .operation(0)
                .isLocalLogic(true)
                .commandsOfLocalLogic(getCommandsOfLocalLogic())
                .build();
    }

}
