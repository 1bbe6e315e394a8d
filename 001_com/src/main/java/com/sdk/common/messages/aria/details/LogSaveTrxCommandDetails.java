package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.HashMap;
import java.util.Map;

/**
 * Transaction fields to keep in the offline log, keyed by field name (TR_ID names the transaction).
 */
public class LogSaveTrxCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("DATA")
    private Map<String, String> data;

    public LogSaveTrxCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public LogSaveTrxCommandDetails(LogSaveTrxCommandDetails details) {
        super(details);
        if (details.data != null) this.data = new HashMap<>(details.data);
    }

    @Override
    public LogSaveTrxCommandDetails copy() {
        return new LogSaveTrxCommandDetails(this);
    }

    public Map<String, String> getData() {
        return data;
    }
}
