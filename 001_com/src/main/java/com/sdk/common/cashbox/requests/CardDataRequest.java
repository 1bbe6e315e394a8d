/*
 * Card data request that builds an EcrCommand from operation 30 by default, a merchant id, a token
 * and commandMode sent as the ECR parameter.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * <p>
 *     Данный запрос возвращает номер карты, вызывавшей прерывание
 * </p>
 *
 */
@SuperBuilder
@Getter
@Setter
public class CardDataRequest extends Request {

    @Builder.Default
    private int operationCode = defaultOperationCode();
    private Long amount;
    private Integer currency;
    private String token;
    /**
     * This class declares its own merchantId, so the Lombok getter generated here overrides the
     * one from Request, and getEcrCommand sends this field rather than the parent's value.
     */
    private String merchantId;
    /**
     * Because this is a primitive, it defaults to 0 and is always sent as ecrParam, even when it
     * was never set.
     */
    private int commandMode;

    protected CardDataRequest(Request.RequestBuilder<?, ?> b) {
        super(b);
    }

    private static int defaultOperationCode() {
        return 30;
    }

    @Override
    public int getOperationCode(){
        return operationCode;
    }

    @Override
    public TransactionType getType() {
        return TransactionType.CARD_DATA;
    }

    @Override
    public EcrCommand getEcrCommand(){
        return EcrCommand.builder()
                .operation(getOperationCode())
                .merchantId(getMerchantId())
                .token(getToken())
                .ecrParam(getCommandMode())
                .build();
    }
}
