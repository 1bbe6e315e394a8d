package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Date and time to set on the terminal.
 */
public class SetClockCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("DATE")
    private String date;
    @Expose
    @SerializedName("TIME")
    private String time;

    public SetClockCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public SetClockCommandDetails(SetClockCommandDetails details) {
        super(details);
        this.date = details.date;
        this.time = details.time;
    }

    @Override
    public SetClockCommandDetails copy() {
        return new SetClockCommandDetails(this);
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
