package com.sdk.common.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Contents of one stop-list update file: the card hashes removed from and added to the list.
 */
public class StopListHashObject {

    @Expose
    @SerializedName("removed")
    private List<String> removed;

    @Expose
    @SerializedName("added")
    private List<String> added;

    public List<String> getRemoved() {
        return removed;
    }

    public List<String> getAdded() {
        return added;
    }
}
