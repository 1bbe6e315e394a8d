/*
 * Message wrapping one UpdateStopListsCommandDetails object, serialized as a nested JSON object
 * under STOPLISTS. Only the nested object's Expose-marked fields appear, because messageToJson's
 * Gson excludes the rest at every level.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.details.UpdateStopListsCommandDetails;

public class UpdateStopListsMessage extends Message {
    @SerializedName("STOPLISTS") @Expose private UpdateStopListsCommandDetails stopListsCommandDetails;

    public UpdateStopListsMessage(UpdateStopListsMessage message) {
        super(message);
        if(message == null)
            return;
        // The copy points at the same details object rather than a new one, so changes to that
        // object show through both messages.
        this.stopListsCommandDetails = message.stopListsCommandDetails;
    }

    public Message copy(){
        return new UpdateStopListsMessage(this);
    }

    public UpdateStopListsCommandDetails getStopListsCommandDetails() {
        return this.stopListsCommandDetails;
    }

    public void setStopListsCommandDetails(final UpdateStopListsCommandDetails stopListsCommandDetails) {
        this.stopListsCommandDetails = stopListsCommandDetails;
    }

    public String toString() {
        return "UpdateStopListsMessage(stopListsCommandDetails=" + this.getStopListsCommandDetails() + ")";
    }

    public UpdateStopListsMessage() {
    }
}
