/*
 * Log request mapped to an EcrCommand that carries operation 101 by default, the token and the
 * inherited merchant id.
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
public class LogRequest extends Request {

    /**
     * Builder.Default keeps 101 when the builder leaves this field out, and setOperationCode can
     * still change it afterwards.
     */
    @Builder.Default
    private int operationCode = defaultOperationCode();
    private String token;

    private static int defaultOperationCode() {
        return 101;
    }

    @Override
    public int getOperationCode() {
        return operationCode;
    }

    @Override
    public TransactionType getType() {
        return TransactionType.LOG;
    }

    @Override
    public EcrCommand getEcrCommand(){
        return EcrCommand.builder()
                .operation(getOperationCode())
                .token(getToken())
                .merchantId(getMerchantId())
                .build();
    }
}
