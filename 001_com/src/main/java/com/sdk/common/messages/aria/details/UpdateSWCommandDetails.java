package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Software package to download: file name, expected hash and size in bytes as text.
 */
public class UpdateSWCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("FILE")
    private String file;
    @Expose
    @SerializedName("HASH")
    private String hash;
    @Expose
    @SerializedName("SIZE")
    private String size;

    public UpdateSWCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public UpdateSWCommandDetails(UpdateSWCommandDetails details) {
        super(details);
        this.file = details.file;
        this.hash = details.hash;
        this.size = details.size;
    }

    @Override
    public UpdateSWCommandDetails copy() {
        return new UpdateSWCommandDetails(this);
    }

    public String getFile() {
        return file;
    }

    public String getHash() {
        return hash;
    }

    public String getSize() {
        return size;
    }
}
