/*
 * Refund request whose EcrCommand carries the amount, the currency, operation 29 by default, the
 * transaction number as rrn, the merchant id and the token.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * <p>
 *     Данная команда позволяет отменить оплату картой. Возвратить деньги обратно на карту.
 *     <br/><br/>
 *     Номер отменяемой транзакции (trxNumber) передается в команду как rrn.
 * </p>
 *
 */
@SuperBuilder
@Getter
@Setter
public class RefundRequest extends Request {
    /**
     * Amount and currency are boxed, so either one reaches the command as null when unset, and no
     * check is made here.
     */
    private Long amount;
    private Integer currency;
    @Builder.Default
    private int operationCode = defaultOperationCode();
    private String trxNumber;
    /**
     * The token is passed to the command unchanged, and null is sent if it was never set.
     */
    private String token;

    private static int defaultOperationCode() {
        return 29;
    }

    @Override
    public int getOperationCode(){
        return operationCode;
    }

    @Override
    public TransactionType getType() {
        return TransactionType.REFUND;
    }

    @Override
    public EcrCommand getEcrCommand(){
        return EcrCommand.builder()
                .amount(getAmount())
                .currency(getCurrency())
                .operation(getOperationCode())
                .rrn(getTrxNumber())
                .merchantId(getMerchantId())
                .token(getToken())
                .build();
    }
}
