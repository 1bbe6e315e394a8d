/*
 * DETAILS payload holding PAN_MASKED, PAN_HASHED, IS_OWN, RC, RRN, AUTHCODE and SILENT, error code
 * and texts, and a nested ECR object. All fields are strings except the ECR part, which is
 * EcrData. Only errCode and errMessage have setters, so the other fields get values only from
 * deserialization or from copying.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.EcrData;

public class EndTrxCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("PAN_MASKED")
    private String panMasked;
    @Expose
    @SerializedName("PAN_HASHED")
    private String panHashed;
    @Expose
    @SerializedName("IS_OWN")
    private String isOwn;
    @Expose
    @SerializedName("RC")
    private String RC;
    @Expose
    @SerializedName("RRN")
    private String RRN;
    @Expose
    @SerializedName("AUTHCODE")
    private String authCode;
    @Expose
    @SerializedName("SILENT")
    private String silent;
    @Expose
    @SerializedName("ERR_CODE")
    private String errCode;
    @Expose
    @SerializedName("ERR_MESSAGE")
    private String errMessage;
    @Expose
    @SerializedName("ERR_STR_CODE")
    private String errStrCode;
    @Expose
    @SerializedName("ECR")
    private EcrData ecrData;

    public String getPanMasked() {
        return panMasked;
    }
    public String getPanHashed() {
        return panHashed;
    }
    public String getIsOwn() {
        return isOwn;
    }
    public String getRC() {
        return RC;
    }
    public String getRRN() {
        return RRN;
    }
    public String getAuthCode() {
        return authCode;
    }
    public String getSilent() {
        return silent;
    }
    public String getErrCode() {
        return errCode;
    }
    public String getErrMessage() {
        return errMessage;
    }

    public String getErrStrCode() {
        return errStrCode;
    }

    public EcrData getEcrData() {
        return ecrData;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }
    public EndTrxCommandDetails(){ }

    /**
     * Unlike the base constructor, this one reads commandDetails fields directly, so the source
     * must not be null. String fields are shared references, and Java strings are immutable.
     * ecrData is rebuilt through EcrData's copy constructor, so the copy does not share that
     * object with the source.
     */
    public EndTrxCommandDetails(EndTrxCommandDetails commandDetails){
        super(commandDetails);
        this.errCode = commandDetails.errCode;
        this.errMessage = commandDetails.errMessage;
        this.errStrCode = commandDetails.errStrCode;
        this.silent = commandDetails.silent;
        this.authCode = commandDetails.authCode;
        this.RRN = commandDetails.RRN;
        this.panMasked = commandDetails.panMasked;
        this.panHashed = commandDetails.panHashed;
        this.isOwn = commandDetails.isOwn;
        this.RC = commandDetails.RC;
        this.ecrData = new EcrData(commandDetails.ecrData);
    }

    /**
     * Builds a new instance through the copy constructor, so Command's copy constructor gets its
     * own EndTrxCommandDetails.
     */
    @Override
    public BaseCommandDetails copy() {
        return new EndTrxCommandDetails(this);
    }

    /**
     * Lists only this subclass's fields; CMD_ID, OP_TIMEOUT and TARGET from the base class are not
     * included.
     */
    @Override
    public String toString() {
        return "EndTrxCommandDetails(" +
                "panMasked=" + this.getPanMasked() +
                ", panHashed=" + this.getPanHashed() +
                ", isOwn=" + this.getIsOwn() +
                ", RC=" + this.getRC() +
                ", RRN=" + this.getRRN() +
                ", authCode=" + this.getAuthCode() +
                ", silent=" + this.getSilent() +
                ", errCode=" + this.getErrCode() +
                ", errMessage=" + this.getErrMessage() +
                ", errStrCode=" + this.getErrStrCode() +
                ", ecrData=" + this.getEcrData() +
                ")";
    }
}
