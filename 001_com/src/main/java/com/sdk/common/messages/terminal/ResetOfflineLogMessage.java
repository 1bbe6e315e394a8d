/*
 * Message that adds one value, kcv, which messageToJson writes under LK_KCV next to the base
 * fields.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResetOfflineLogMessage extends Message {
    @SerializedName("LK_KCV") @Expose private String kcv;

    public ResetOfflineLogMessage(ResetOfflineLogMessage message) {
        super(message);
        if(message == null)
            return;
        // kcv is carried over so the copy that messageToJson serializes still includes it.
        this.kcv = message.kcv;
    }

    public Message copy(){
        return new ResetOfflineLogMessage(this);
    }

    public String getKcv() {
        return this.kcv;
    }

    public void setKcv(final String kcv) {
        this.kcv = kcv;
    }

    public String toString() {
        return "ResetOfflineLogMessage(kcv=" + this.getKcv() + ")";
    }

    public ResetOfflineLogMessage() {
    }
}
