package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.EcrData;

/**
 * Result handed to the cash register: the error code and the ECR data.
 */
public class EcrResultCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("ERR_CODE")
    private String errorCode;
    @Expose
    @SerializedName("ECR")
    private EcrData erc;

    public EcrResultCommandDetails() { }

    public EcrResultCommandDetails(String errorCode, EcrData erc) {
        this.errorCode = errorCode;
        this.erc = erc;
    }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public EcrResultCommandDetails(EcrResultCommandDetails details) {
        super(details);
        this.errorCode = details.errorCode;
        if (details.erc != null) this.erc = new EcrData(details.erc);
    }

    @Override
    public EcrResultCommandDetails copy() {
        return new EcrResultCommandDetails(this);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public EcrData getErc() {
        return erc;
    }

    public void setErc(EcrData erc) {
        this.erc = erc;
    }
}
