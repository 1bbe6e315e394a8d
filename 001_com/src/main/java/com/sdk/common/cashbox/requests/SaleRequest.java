/*
 * Describes a sale and maps its amount, currency, token and merchant id into an EcrCommand, with
 * operation code 1 by default.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@ToString
@Getter
@Setter
public class SaleRequest extends Request {

    @Override
    public EcrCommand getEcrCommand() {
        return EcrCommand.builder()
                .amount(getAmount())
                .currency(getCurrency())
                .operation(getOperationCode())
                .merchantId(getMerchantId())
                .token(getToken())
                .build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.SALE;
    }

    /**
     * Boxed amount and currency stay null when not set on the builder, and that null is what
     * reaches the command builder.
     */
    private Long amount;
    private Integer currency;
    private String token;

    @Builder.Default
    private int operationCode = 1;
}
