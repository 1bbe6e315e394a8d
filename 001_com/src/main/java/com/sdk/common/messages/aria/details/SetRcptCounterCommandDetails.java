package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * New value of the receipt counter.
 */
public class SetRcptCounterCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("RCPT_NO")
    private String rcptNo;

    public SetRcptCounterCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public SetRcptCounterCommandDetails(SetRcptCounterCommandDetails details) {
        super(details);
        this.rcptNo = details.rcptNo;
    }

    @Override
    public SetRcptCounterCommandDetails copy() {
        return new SetRcptCounterCommandDetails(this);
    }

    public String getRcptNo() {
        return rcptNo;
    }
}
