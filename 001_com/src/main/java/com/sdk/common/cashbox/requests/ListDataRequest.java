/*
 * Builds an EcrCommand of type DATA_LIST from only the operation code and the inherited merchant
 * id.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * <p>
 *     Запрос списка данных; тип списка задается кодом операции.
 * </p>
 *
 */
@SuperBuilder
@Getter
@Setter
public class ListDataRequest extends Request {
    public static final int GET_MERCHANT_LIST_KEY=201;
    public static final int GET_MASK_LIST_KEY = 202;
    public static final int VERIFY_COPY_KEY = 203;


    /**
     * Unlike the other requests, this field has no default, so a builder that skips it leaves the
     * code at 0. Set it to one of the constants above.
     */
    private int operationCode;

    @Override
    public int getOperationCode(){
        return operationCode;
    }

    @Override
    public TransactionType getType() {
        return TransactionType.DATA_LIST;
    }

    @Override
    public EcrCommand getEcrCommand(){
        return EcrCommand.builder()
                .operation(getOperationCode())
                .merchantId(getMerchantId())
                .build();
    }
}
