/*
 * Holds a stop list type and its last update time. The time is stored as a decimal string so it
 * appears as a string under LAST_UPDATE in JSON, but it is read and set as a Long.
 */
package com.sdk.common.messages.aria.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StopList {
    @Expose
    @SerializedName("LAST_UPDATE")
    private String lastUpdate;
    @Expose
    @SerializedName("TYPE")
    private String type;

    public StopList(Long lastUpdate, String type) {
        super();
        this.lastUpdate = lastUpdate != null ? String.valueOf(lastUpdate) : null;
        this.type = type;
    }

    /**
     * Parses the stored string back into a Long and returns null when the string is null. A
     * non-numeric LAST_UPDATE read from JSON makes Long.parseLong throw NumberFormatException.
     */
    public Long getLastUpdate() {
        if(lastUpdate!=null)
            return Long.parseLong(lastUpdate);
        else
            return null;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = lastUpdate != null ? String.valueOf(lastUpdate) : null;
    }

}
