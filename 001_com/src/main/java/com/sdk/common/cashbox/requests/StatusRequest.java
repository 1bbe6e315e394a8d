/*
 * Describes a status query: the command carries only the operation code, 31 by default, and the
 * merchant id, with no amount, token or receipt.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@Setter
public class StatusRequest extends Request {

    @Builder.Default
    private int operationCode = 31;

    // Copies only the base fields; operationCode is left at 0.
    protected StatusRequest(RequestBuilder<?, ?> b) {
        super(b);
    }

    @Override
    public EcrCommand getEcrCommand() {
        // Only operation and merchantId are set, so every other command field is left unset on the
        // builder.
        return EcrCommand.builder()
                .operation(getOperationCode())
                .merchantId(getMerchantId()).build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.STATUS;
    }

}
