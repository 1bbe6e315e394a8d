package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * End of a flow: the flow and the step it ended on.
 */
public class FinishCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("FLOW_ID")
    private String flowId;
    @Expose
    @SerializedName("STEP_ID")
    private String stepId;

    public FinishCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public FinishCommandDetails(FinishCommandDetails details) {
        super(details);
        this.flowId = details.flowId;
        this.stepId = details.stepId;
    }

    @Override
    public FinishCommandDetails copy() {
        return new FinishCommandDetails(this);
    }

    public String getFlowId() {
        return flowId;
    }

    public String getStepId() {
        return stepId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }
}
