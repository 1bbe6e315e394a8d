package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data to store into a flow variable; VARIABLE may come wrapped in % or #.
 */
public class DecryptCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("DATA")
    private String data;
    @Expose
    @SerializedName("VARIABLE")
    private String variable;

    public DecryptCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public DecryptCommandDetails(DecryptCommandDetails details) {
        super(details);
        this.data = details.data;
        this.variable = details.variable;
    }

    @Override
    public DecryptCommandDetails copy() {
        return new DecryptCommandDetails(this);
    }

    public String getData() {
        return data;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }
}
