package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Offline transactions page request; FROM is the decimal start index, absent meaning 0.
 */
public class UploadOfflineTrxCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("FROM")
    private String from;

    public UploadOfflineTrxCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public UploadOfflineTrxCommandDetails(UploadOfflineTrxCommandDetails details) {
        super(details);
        this.from = details.from;
    }

    @Override
    public UploadOfflineTrxCommandDetails copy() {
        return new UploadOfflineTrxCommandDetails(this);
    }

    public String getFrom() {
        return from;
    }
}
