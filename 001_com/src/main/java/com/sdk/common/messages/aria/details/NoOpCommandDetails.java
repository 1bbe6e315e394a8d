package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * No operation; only the base fields.
 */
public class NoOpCommandDetails extends BaseCommandDetails {

    public NoOpCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public NoOpCommandDetails(NoOpCommandDetails details) {
        super(details);
    }

    @Override
    public NoOpCommandDetails copy() {
        return new NoOpCommandDetails(this);
    }
}
