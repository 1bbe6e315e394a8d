/*
 * Common part of every command's DETAILS object: CMD_ID, OP_TIMEOUT and TARGET. Subclasses meet
 * the copy contract through their own copy constructors, which chain to this one.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class BaseCommandDetails {
    @Expose
    @SerializedName("CMD_ID")
    protected String commandId;

    @Expose
    @SerializedName("OP_TIMEOUT")
    protected String opTimeout;

    @Expose
    @SerializedName("TARGET")
    private String target;

    public BaseCommandDetails() { }

    /**
     * A null source leaves all three fields null; subclasses then copy their own fields after this
     * call.
     */
    public BaseCommandDetails(BaseCommandDetails details){
        if(details == null) return;
        this.commandId = details.commandId;
        this.opTimeout = details.opTimeout;
        this.target = details.target;
    }
    public abstract BaseCommandDetails copy();

    public String getCommandId() {
        return commandId;
    }

    public String getOpTimeout(){
        return opTimeout;
    }

    public String getTarget() {
        return target;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }
}
