package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Configuration request; only the base fields are read.
 */
public class ConfigureCommandDetails extends BaseCommandDetails {

    public ConfigureCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public ConfigureCommandDetails(ConfigureCommandDetails details) {
        super(details);
    }

    @Override
    public ConfigureCommandDetails copy() {
        return new ConfigureCommandDetails(this);
    }
}
