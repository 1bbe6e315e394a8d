package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * EMV first generation request: transaction type, amounts, currency and SPIN, handed to the kernel as text.
 */
public class BeginEmvTrxCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("EMV_TRX_TYPE")
    private String emvTrxType;
    @Expose
    @SerializedName("AMT")
    private String amount;
    @Expose
    @SerializedName("AMT_OTHER")
    private String amountOther;
    @Expose
    @SerializedName("CURR")
    private String currency;
    @Expose
    @SerializedName("SPIN")
    private String SPIN;

    public BeginEmvTrxCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public BeginEmvTrxCommandDetails(BeginEmvTrxCommandDetails details) {
        super(details);
        this.emvTrxType = details.emvTrxType;
        this.amount = details.amount;
        this.amountOther = details.amountOther;
        this.currency = details.currency;
        this.SPIN = details.SPIN;
    }

    @Override
    public BeginEmvTrxCommandDetails copy() {
        return new BeginEmvTrxCommandDetails(this);
    }

    public String getEmvTrxType() {
        return emvTrxType;
    }

    public String getAmount() {
        return amount;
    }

    public String getAmountOther() {
        return amountOther;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSPIN() {
        return SPIN;
    }
}
