/*
 * Holds a supplier name and a list of StopList entries, which Gson writes as SUPPLIER and LISTS,
 * on top of the base command fields, and copy() builds its result through the copy constructor.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.StopList;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = false)
public class UpdateStopListsCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("SUPPLIER")
    private String supplier;

    @Expose
    @SerializedName("LISTS")
    private List<StopList> lists;

    public UpdateStopListsCommandDetails() {
    }

    public UpdateStopListsCommandDetails(UpdateStopListsCommandDetails commandDetails) {
        super(commandDetails);
        this.supplier = commandDetails.supplier;
        // Only the list reference is copied, so the copy and the source share one list and its
        // StopList objects, and a change made through either shows in both.
        this.lists = commandDetails.lists;
    }

    @Override
    public BaseCommandDetails copy() {
        return new UpdateStopListsCommandDetails(this);
    }
}
