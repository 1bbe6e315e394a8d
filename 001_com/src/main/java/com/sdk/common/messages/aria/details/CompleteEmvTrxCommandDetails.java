package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * EMV second generation request: the host answer (CID2, RC, issuer data, auth code, scripts).
 */
public class CompleteEmvTrxCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("CID2")
    private String CID2;
    @Expose
    @SerializedName("RC")
    private String RC;
    @Expose
    @SerializedName("IAD")
    private String IAD;
    @Expose
    @SerializedName("AUTHCODE")
    private String authCode;
    @Expose
    @SerializedName("SCR")
    private String SCR;

    public CompleteEmvTrxCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public CompleteEmvTrxCommandDetails(CompleteEmvTrxCommandDetails details) {
        super(details);
        this.CID2 = details.CID2;
        this.RC = details.RC;
        this.IAD = details.IAD;
        this.authCode = details.authCode;
        this.SCR = details.SCR;
    }

    @Override
    public CompleteEmvTrxCommandDetails copy() {
        return new CompleteEmvTrxCommandDetails(this);
    }

    public String getCID2() {
        return CID2;
    }

    public String getRC() {
        return RC;
    }

    public String getIAD() {
        return IAD;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getSCR() {
        return SCR;
    }
}
