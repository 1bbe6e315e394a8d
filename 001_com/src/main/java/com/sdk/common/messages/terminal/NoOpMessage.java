/*
 * Message whose only added payload is a list of CommandAction.SetVar entries, serialized under
 * SET_VARS.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.CommandAction;

import java.util.List;

public class NoOpMessage extends Message {
    @SerializedName("SET_VARS") @Expose private List<CommandAction.SetVar> setVars;

    public NoOpMessage(NoOpMessage message) {
        super(message);
        if(message == null)
            return;
        // The copy takes the same list object, so changes made to the list through either message
        // show in both.
        this.setVars = message.setVars;
    }

    public Message copy(){
        return new NoOpMessage(this);
    }

    public List<CommandAction.SetVar> getSetVars() {
        return this.setVars;
    }

    public void setSetVars(final List<CommandAction.SetVar> setVars) {
        this.setVars = setVars;
    }

    /**
     * Prints only setVars; the base fields are left out.
     */
    public String toString() {
        return "NoOpMessage(setVars=" + this.getSetVars() + ")";
    }

    public NoOpMessage() {
    }
}
