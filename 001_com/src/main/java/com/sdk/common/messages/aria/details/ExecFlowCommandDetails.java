/*
 * DETAILS payload for running a flow: a flow id, a hash, an OFFLINE flag stored as "1" or "0", a
 * list of step commands and a list of templates. Steps are themselves Command objects, so copying
 * flow details copies every step through its own copy method. The static factory rebuilds an
 * instance from the JSON saved in a FlowDetailsObjectToDatabase, using custom Command adapters.
 * getOffline and setOffline translate between the stored string and a Boolean.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;

import java.util.ArrayList;
import java.util.List;

public class ExecFlowCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("FLOW_ID")
    private String flowId;

    @Expose
    @SerializedName("OFFLINE")
    private String offline;

    @Expose
    @SerializedName("FLOW_HASH")
    private String flowHash;

    @Expose
    @SerializedName("STEPS")
    private List<Command> steps;

    @Expose
    @SerializedName("TEMPLATES")
    private List<Templates> templates;

    /**
     * The source must not be null, because its fields are read directly after the base
     * constructor. Steps and templates are deep-copied, and null lists stay null.
     */
    public ExecFlowCommandDetails(ExecFlowCommandDetails execFlowCommandDetails){
        super(execFlowCommandDetails);
        this.commandId = execFlowCommandDetails.commandId;
        this.flowId = execFlowCommandDetails.flowId;
        this.offline = execFlowCommandDetails.offline;
        this.flowHash = execFlowCommandDetails.flowHash;
        this.steps = getCopySteps(execFlowCommandDetails.steps);
        this.templates = getCopyTemplates(execFlowCommandDetails.templates);
    }

    public ExecFlowCommandDetails(){
    }

    private List<Templates> getCopyTemplates(List<Templates> templates) {
        if(templates == null) return null;
        List<Templates> result = new ArrayList<>();
        for (Templates template: templates) {
            result.add(template.copy());
        }
        return result;
    }

    private List<Command> getCopySteps(List<Command> steps) {
        if(steps == null) return null;
        List<Command> result = new ArrayList<>();
        for (Command step : steps) {
            // Each step's own copy builds a new subclass instance, so changes to a copied flow's
            // steps do not reach the source flow.
            result.add(step.copy());
        }
        return result;
    }

    public static ExecFlowCommandDetails getExecFlowCommandDetails(FlowDetailsObjectToDatabase flowDB){
        if(flowDB == null) return null;
        String json = flowDB.getFlowJson();
        return new GsonBuilder()
                .registerTypeAdapter(Command.class, new CustomCommandSerializer())
                .registerTypeAdapter(Command.class, new CustomCommandDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .fromJson(json, ExecFlowCommandDetails.class);
    }

    @Override
    public ExecFlowCommandDetails copy() {
        return new ExecFlowCommandDetails(this);
    }
/////////////////////////getters/setters////////////////////////
    public String getFlowId() {
        return flowId;
    }
    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    /**
     * Gives one of three results: null when OFFLINE is absent, true only for exactly "1", and
     * false for any other string such as "0" or "true".
     */
    public Boolean getOffline() {
        if(offline != null){
            return offline.equals("1");
        }else{
            return null;
        }
    }
    /**
     * The Boolean is unboxed, so null is not accepted. true stores "1" and false stores "0", which
     * getOffline reads back as true and false.
     */
    public void setOffline(Boolean offline) {
        if (offline) {
            this.offline = "1";
        }else{
            this.offline = "0";
        }
    }

    public String getFlowHash() {
        return flowHash;
    }

    public void setFlowHash(String flowHash) {
        this.flowHash = flowHash;
    }

    public List<Command> getSteps() {
        return steps;
    }
    public void setSteps(List<Command> steps) {
        this.steps = steps;
    }


    public List<Templates> getTemplates() {
        return templates;
    }


    public void setTemplates(List<Templates> templates) {
        this.templates = templates;
    }


    /**
     * Pairs one TEMPLATE_ID with its TEMPLATE_BODY text. copy builds a new object holding the same
     * two strings.
     */
    public static class Templates{
        @Expose
        @SerializedName("TEMPLATE_ID")
        private String templateId;

        @Expose
        @SerializedName("TEMPLATE_BODY")
        private String templateBody;

        public Templates() {
        }

        public Templates(Templates templates) {
            this.templateId = templates.templateId;
            this.templateBody = templates.templateBody;
        }

        public String getTemplateId() {
            return templateId;
        }

        public void setTemplateId(String templateId) {
            this.templateId = templateId;
        }

        public String getTemplateBody() {
            return templateBody;
        }

        public void setTemplateBody(String templateBody) {
            this.templateBody = templateBody;
        }

        public Templates copy() {
            return new Templates(this);
        }
    }
}
