/*
 * Reconciliation request that builds an EcrCommand from operation 59 by default, the inherited
 * merchant id, an optional ECR parameter and a token.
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
public class ReconciliationRequest extends Request {

    @Builder.Default
    private int operationCode = defaultOperationCode();
    /**
     * Because this is boxed, it stays null when unset and goes into ecrParam as is, unlike
     * CardDataRequest, which always sends an int.
     */
    private Integer ecrParam;
    private String token;

    private static int defaultOperationCode() {
        return 59;
    }

    @Override
    public int getOperationCode() {
        return operationCode;
    }

    @Override
    public TransactionType getType() {
        return TransactionType.RECONCILIATION;
    }

    @Override
    public EcrCommand getEcrCommand(){
        return EcrCommand.builder()
                .operation(getOperationCode())
                .merchantId(getMerchantId())
                .ecrParam(getEcrParam())
                .token(getToken())
                .build();
    }
}
