package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Log lookup by one field name and value.
 */
public class LogSearchCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("PARAM")
    private String param;
    @Expose
    @SerializedName("VALUE")
    private String value;

    public LogSearchCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public LogSearchCommandDetails(LogSearchCommandDetails details) {
        super(details);
        this.param = details.param;
        this.value = details.value;
    }

    @Override
    public LogSearchCommandDetails copy() {
        return new LogSearchCommandDetails(this);
    }

    public String getParam() {
        return param;
    }

    public String getValue() {
        return value;
    }
}
