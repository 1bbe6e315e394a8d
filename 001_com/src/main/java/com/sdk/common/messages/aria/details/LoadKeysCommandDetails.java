package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Working keys as hex strings; each one is optional.
 */
public class LoadKeysCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("MMAC")
    private String MMAC;
    @Expose
    @SerializedName("MPIN")
    private String MPIN;
    @Expose
    @SerializedName("SMAC")
    private String SMAC;

    public LoadKeysCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public LoadKeysCommandDetails(LoadKeysCommandDetails details) {
        super(details);
        this.MMAC = details.MMAC;
        this.MPIN = details.MPIN;
        this.SMAC = details.SMAC;
    }

    @Override
    public LoadKeysCommandDetails copy() {
        return new LoadKeysCommandDetails(this);
    }

    public String getMMAC() {
        return MMAC;
    }

    public String getMPIN() {
        return MPIN;
    }

    public String getSMAC() {
        return SMAC;
    }
}
