package com.sdk.common.messages.aria.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A stored flow as the init message reports it, so the server can tell which flows the terminal
 * already holds.
 */
public class InitExecFlow {
    @Expose
    @SerializedName("FLOW_ID")
    private String flowId;

    @Expose
    @SerializedName("FLOW_HASH")
    private String flowHash;

    public InitExecFlow(String flowId, String flowHash) {
        this.flowId = flowId;
        this.flowHash = flowHash;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getFlowHash() {
        return flowHash;
    }
}
