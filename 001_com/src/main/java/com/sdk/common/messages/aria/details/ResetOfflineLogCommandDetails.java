package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Offline log reset; LC is the new log key as hex, optional.
 */
public class ResetOfflineLogCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("LC")
    private String lc;

    public ResetOfflineLogCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public ResetOfflineLogCommandDetails(ResetOfflineLogCommandDetails details) {
        super(details);
        this.lc = details.lc;
    }

    @Override
    public ResetOfflineLogCommandDetails copy() {
        return new ResetOfflineLogCommandDetails(this);
    }

    public String getLc() {
        return lc;
    }
}
