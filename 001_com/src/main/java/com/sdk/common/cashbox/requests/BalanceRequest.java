/*
 * Balance query that turns its fields into an EcrCommand of type BALANCE, using operation code 13
 * unless the builder or the setter supplies another value.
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
public class BalanceRequest extends Request {
    private Integer currency;
    private String token;

    /**
     * Builder.Default keeps the value 13 when the builder omits operationCode, where a plain
     * initializer would be skipped by the builder and leave 0.
     */
    @Builder.Default
    private int operationCode = defaultOperationCode();

    private static int defaultOperationCode() {
        return 13;
    }

    @Override
    public int getOperationCode(){
        return operationCode;
    }

    @Override
    public TransactionType getType() {
        return TransactionType.BALANCE;
    }

    @Override
    public EcrCommand getEcrCommand(){
        // No amount is set for a balance query, and currency and token pass through as given,
        // possibly null.
        return EcrCommand.builder()
                .currency(getCurrency())
                .operation(getOperationCode())
                .merchantId(getMerchantId())
                .token(getToken())
                .build();
    }

}
