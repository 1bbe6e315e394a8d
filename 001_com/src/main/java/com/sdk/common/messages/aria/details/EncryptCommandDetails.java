package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data to store into a flow variable.
 */
public class EncryptCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("DATA")
    private String data;
    @Expose
    @SerializedName("VARIABLE")
    private String variable;

    public EncryptCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public EncryptCommandDetails(EncryptCommandDetails details) {
        super(details);
        this.data = details.data;
        this.variable = details.variable;
    }

    @Override
    public EncryptCommandDetails copy() {
        return new EncryptCommandDetails(this);
    }

    public String getData() {
        return data;
    }

    public String getVariable() {
        return variable;
    }
}
