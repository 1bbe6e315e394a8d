package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Restart of the session; only the base fields.
 */
public class ReinitCommandDetails extends BaseCommandDetails {

    public ReinitCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public ReinitCommandDetails(ReinitCommandDetails details) {
        super(details);
    }

    @Override
    public ReinitCommandDetails copy() {
        return new ReinitCommandDetails(this);
    }
}
