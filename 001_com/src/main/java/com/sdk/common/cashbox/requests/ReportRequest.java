/*
 * Builds a report command for the terminal from a merchant id, token and command mode, with the
 * operation code defaulting to 102.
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
public class ReportRequest extends Request {

    /**
     * The builder keeps 102 unless operationCode is set explicitly.
     */
    @Builder.Default
    private int operationCode = 102;

    @Override
    public EcrCommand getEcrCommand() {
        return EcrCommand.builder()
                .operation(getOperationCode())
                .merchantId(getMerchantId())
                .token(getToken())
                .ecrParam(getCommandMode())
                .build();
    }

    private String token;

    private int commandMode;

    @Override
    public TransactionType getType() {
        return TransactionType.REPORT;
    }

}
