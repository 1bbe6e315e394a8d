/*
 * Describes a void and maps its amount, currency, receipt number, merchant id and token into an
 * EcrCommand whose operation code defaults to 4.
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
public class VoidRequest extends Request {

    @Override
    public EcrCommand getEcrCommand() {
        return EcrCommand.builder()
                .amount(getAmount())
                .currency(getCurrency())
                .operation(getOperationCode())
                .receiptNum(getTrxNumber())
                .merchantId(getMerchantId())
                .token(getToken())
                .build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.VOID;
    }

    private Long amount;

    private Integer currency;

    /**
     * Stays 4 unless the builder sets operationCode.
     */
    @Builder.Default
    private int operationCode = 4;

    private String trxNumber;
    private String token;


}
