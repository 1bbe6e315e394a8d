package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Local swipe read; only the base fields.
 */
public class LocalReadCardCommandDetails extends BaseCommandDetails {

    public LocalReadCardCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public LocalReadCardCommandDetails(LocalReadCardCommandDetails details) {
        super(details);
    }

    @Override
    public LocalReadCardCommandDetails copy() {
        return new LocalReadCardCommandDetails(this);
    }
}
