package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Stop list lookup: list type, data and how the data is matched (prefix or SHA-256 hash).
 */
public class CheckStopListCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("METHOD")
    private Method method;
    @Expose
    @SerializedName("DATA")
    private String data;
    @Expose
    @SerializedName("LIST")
    private String list;

    public CheckStopListCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public CheckStopListCommandDetails(CheckStopListCommandDetails details) {
        super(details);
        this.method = details.method;
        this.data = details.data;
        this.list = details.list;
    }

    @Override
    public CheckStopListCommandDetails copy() {
        return new CheckStopListCommandDetails(this);
    }

    public Method getMethod() {
        return method;
    }

    public String getData() {
        return data;
    }

    public String getList() {
        return list;
    }

    public enum Method {
        @SerializedName("STR_PREFIX")
        STR_PREFIX,
        @SerializedName("SHA256")
        SHA256
    }
}
