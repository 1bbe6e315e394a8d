package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Offline transaction request: transaction type, amount and currency for the kernel.
 */
public class BeginOfflineTrxCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("EMV_TRX_TYPE")
    private String evmTrxType;
    @Expose
    @SerializedName("AMT")
    private String amt;
    @Expose
    @SerializedName("CURR")
    private String curr;

    public BeginOfflineTrxCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public BeginOfflineTrxCommandDetails(BeginOfflineTrxCommandDetails details) {
        super(details);
        this.evmTrxType = details.evmTrxType;
        this.amt = details.amt;
        this.curr = details.curr;
    }

    @Override
    public BeginOfflineTrxCommandDetails copy() {
        return new BeginOfflineTrxCommandDetails(this);
    }

    public String getEvmTrxType() {
        return evmTrxType;
    }

    public String getAmt() {
        return amt;
    }

    public String getCurr() {
        return curr;
    }
}
