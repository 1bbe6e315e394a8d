package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Offline log totals request; only the base fields.
 */
public class UploadOfflineLogCommandDetails extends BaseCommandDetails {

    public UploadOfflineLogCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public UploadOfflineLogCommandDetails(UploadOfflineLogCommandDetails details) {
        super(details);
    }

    @Override
    public UploadOfflineLogCommandDetails copy() {
        return new UploadOfflineLogCommandDetails(this);
    }
}
