/*
 * Represents a terminal idle message whose ECR fields Gson maps by their wire names, with most
 * values in a current form and an "I_"-prefixed offline form. The copy constructor and copy()
 * duplicate a message field by field. getSetVars() first overwrites the four offline fields with
 * their current values, then turns each non-null current value into a SetVar keyed by the offline
 * wire name.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.CommandAction;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
@NoArgsConstructor
public class IdleMessage extends Message{

    @Expose(serialize = true, deserialize = true) @SerializedName("ECR_OP")
    @Getter private String operation;

    @Expose(serialize = true, deserialize = true) @SerializedName("I_ECR_OP")
    @Getter private String offlineOperation;

    @Expose(serialize = true, deserialize = true) @SerializedName("ECR_AMT")
    @Getter private String amount;

    @Expose(serialize = true, deserialize = true) @SerializedName("I_ECR_AMT")
    @Getter private String offlineAmount;

    @Expose(serialize = true, deserialize = true) @SerializedName("ECR_CUR")
    @Getter private String currency;

    @Expose(serialize = true, deserialize = true) @SerializedName("I_ECR_CUR")
    @Getter private String offlineCurrency;

    @Expose(serialize = true, deserialize = true) @SerializedName("ECR_RNUM")
    @Getter
    private String receiptNum;

    @Expose(serialize = true, deserialize = true) @SerializedName("I_ECR_RNUM")
    @Getter private String offlineReceiptNum;

    @Expose(serialize = true, deserialize = true) @SerializedName("ECR_RRN")
    @Getter private String rrn;

    @Expose(serialize = true, deserialize = true) @SerializedName("ECR_HOSTID")
    @Getter private String merchantId;

    @Getter
    @Expose(serialize = true, deserialize = true)
    @SerializedName("ECR_PARAM")
    private String ecrParam;

    @Getter
    @Expose(serialize = true, deserialize = true)
    @SerializedName("ECR_TRN")
    private String ecrTrn;

    @Getter
    @Expose(serialize = true, deserialize = true)
    @SerializedName("ECR_REF_TOKEN")
    private String token;

    @Setter
    @Getter
    private boolean isLocalLogic = false;

    @Getter
    @Setter
    private List<String> commandsOfLocalLogic;

    /**
     * The super call must come first, so the null check runs after it; a null argument leaves
     * every field here at its default.
     */
    public IdleMessage(IdleMessage idleMessage) {
        super(idleMessage);
        if (idleMessage == null) return;
        this.operation = idleMessage.operation;
        this.offlineOperation = idleMessage.offlineOperation;

        this.amount = idleMessage.amount;
        this.offlineAmount = idleMessage.offlineAmount;

        this.currency = idleMessage.currency;
        this.offlineCurrency = idleMessage.offlineCurrency;

        this.receiptNum = idleMessage.receiptNum;
        this.offlineReceiptNum = idleMessage.offlineReceiptNum;

        this.rrn = idleMessage.rrn;
        this.merchantId = idleMessage.merchantId;

        this.isLocalLogic = idleMessage.isLocalLogic;
        // This assigns the same list reference, so the copy and the source share one list and
        // changes through either show in both.
        this.commandsOfLocalLogic = idleMessage.commandsOfLocalLogic;
        this.ecrParam = idleMessage.ecrParam;
        this.ecrTrn = idleMessage.ecrTrn;
        this.token = idleMessage.token;
    }

    @Override
    public Message copy(){
        return new IdleMessage(this);
    }

    /**
     * The four offline fields are overwritten even when a current value is null. Rrn, merchantId,
     * ecrParam, ecrTrn and token are never mirrored or emitted. Example: operation "A", amount
     * "5", currency and receiptNum null give two SetVars, I_ECR_OP=A and I_ECR_AMT=5, and
     * offlineCurrency becomes null.
     */
    public List<CommandAction.SetVar> getSetVars(){
        List<CommandAction.SetVar> setVarList = new ArrayList<>();
        this.offlineAmount = this.amount;
        this.offlineCurrency = this.currency;
        this.offlineOperation = this.operation;
        this.offlineReceiptNum = this.receiptNum;
        if(getOperation() != null) {
            setVarList.add(new CommandAction.SetVar("I_ECR_OP", getOperation()));
        }
        if( getAmount() != null) {
            setVarList.add(new CommandAction.SetVar("I_ECR_AMT", getAmount()));
        }
        if( getCurrency() != null) {
            setVarList.add(new CommandAction.SetVar("I_ECR_CUR", getCurrency()));
        }
        if(getReceiptNum() != null) {
            setVarList.add(new CommandAction.SetVar("I_ECR_RNUM", getReceiptNum()));
        }

        return setVarList;
    }

}
