/*
 * Common base for terminal requests: each subclass supplies its operation code, its
 * TransactionType tag, and an EcrCommand built from its own fields plus the shared merchant id
 * kept here.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@ToString
@Getter
@Setter
public abstract class Request {
    public abstract EcrCommand getEcrCommand();

    public abstract TransactionType getType();

    public abstract int getOperationCode();

    protected String errorDescription;
    protected String merchantId;
    protected boolean error;

    /**
     * Each subclass returns one fixed constant of this enum from getType.
     */
    public enum TransactionType {
        SALE,
        VOID,
        REFUND,
        BALANCE,
        RECONCILIATION,
        DATA_LIST,
        READ_CARD_BANK,
        READ_CARD_DISCOUNT,
        LOG,
        REPORT,
        CARD_DATA,
        STATUS
    }
}
