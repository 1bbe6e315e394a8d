/*
 * Abstract base for a command decoded from JSON. The exposed fields map to keys such as CMD, MAC,
 * DETAILS, OPTIONS and ACTIONS, while TAG, isFlow and setVars carry no @Expose, so a Gson built to
 * skip unexposed fields leaves them out. Each subclass binds its own details type, runs itself
 * through execute, and supplies copy and a default timeout. The copy constructor deep-copies the
 * lists and the details by calling copy on every element. getTimeout turns the details' OP_TIMEOUT
 * into milliseconds and falls back to the subclass default when it cannot.
 */
package com.sdk.common.messages.aria.common;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.details.BaseCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.Message;

import java.util.ArrayList;
import java.util.List;

public abstract class Command<T_DETAILS extends BaseCommandDetails> {
    /**
     * Holds the canonical name of the runtime subclass, not of Command; for anonymous or local
     * subclasses getCanonicalName gives null.
     */
    protected final String TAG = getClass().getCanonicalName();

    @Expose
    @SerializedName("CMD")
    protected String command;

    @Expose
    @SerializedName("MAC")
    protected String mac;

    @Expose
    @SerializedName("DETAILS")
    protected T_DETAILS details;

    /**
     * The Java name fromId is bound to the JSON key FORM_ID.
     */
    @Expose
    @SerializedName("FORM_ID")
    protected String fromId;

    @Expose
    @SerializedName("STEP_ID")
    protected String stepId;

    @Expose
    @SerializedName("OP_TIMEOUT")
    protected String opTimeout;

    @Expose
    @SerializedName("OPTIONS")
    protected List<Option> options;

    @Expose
    @SerializedName("ACTIONS")
    protected List<CommandAction> actions;

    /**
     * Not serialized and not carried over by the copy constructor, so a copy starts as false until
     * setFlow is called.
     */
    protected boolean isFlow = false;
    protected List<CommandAction.SetVar> setVars = new ArrayList<>();

    public Command() {
    }

    /**
     * A null source leaves every field at its default, including an empty setVars list. Each list
     * is rebuilt element by element through copy, so the new command shares no Option,
     * CommandAction or SetVar objects with the source. A null list stays null rather than becoming
     * empty.
     */
    public Command(Command otherCommand) {
        if (otherCommand == null) return;
        this.mac = otherCommand.mac;
        this.command = otherCommand.command;
        this.fromId = otherCommand.fromId;
        this.stepId = otherCommand.stepId;
        this.opTimeout = otherCommand.opTimeout;
        this.options = getCopyOptions(otherCommand.options);
        this.actions = getCopyActions(otherCommand.actions);
        this.setVars = getCopySetVars(otherCommand.setVars);

        if (otherCommand.details != null) {
            // details.copy() returns BaseCommandDetails, so this cast is unchecked and relies on
            // the subclass copy returning the same concrete type.
            this.details = (T_DETAILS) otherCommand.details.copy();
        }
    }

    private List<CommandAction.SetVar> getCopySetVars(List<CommandAction.SetVar> setVars) {
        if (setVars == null) return null;
        List<CommandAction.SetVar> result = new ArrayList<>();
        for (CommandAction.SetVar setVar : setVars) {
            result.add(setVar.copy());
        }
        return result;
    }

    private List<CommandAction> getCopyActions(List<CommandAction> actions) {
        if (actions == null) return null;
        List<CommandAction> result = new ArrayList<>();
        for (CommandAction action : actions) {
            result.add(action.copy());
        }
        return result;
    }

    private List<Option> getCopyOptions(List<Option> options) {
        if (options == null) return null;
        List<Option> result = new ArrayList<>();
        for (Option option : options) {
            result.add(option.copy());
        }
        return result;
    }

    public abstract Message execute(Context context);

    /**
     * Subclasses return a new, separate instance; ExecFlowCommandDetails relies on this when it
     * copies each flow step.
     */
    public abstract Command copy();

    public abstract long getDefaultTimeout();

    /**
     * Expects details to be set. Reads OP_TIMEOUT from the details, not from this command's own
     * opTimeout field, and treats it as seconds: "30" gives 30 * 1000 = 30000 ms. A null, empty or
     * non-numeric value such as "abc" keeps the getDefaultTimeout value, so defaults must also be
     * in milliseconds.
     */
    protected long getTimeout() {
        long timeout = getDefaultTimeout();
        if (details.getOpTimeout() != null && !details.getOpTimeout().isEmpty()) {
            try {
                timeout = Long.parseLong(details.getOpTimeout());
                timeout = timeout * 1000;
            } catch (Exception e) {
                timeout = getDefaultTimeout();
            }
        }
        return timeout;
    }

    public String getTAG() {
        return this.TAG;
    }

    public String getCommand() {
        return this.command;
    }

    public String getMac() {
        return this.mac;
    }

    public T_DETAILS getDetails() {
        return this.details;
    }

    public String getFromId() {
        return this.fromId;
    }

    public String getStepId() {
        return this.stepId;
    }

    public String getOpTimeout() {
        return this.opTimeout;
    }

    public List<Option> getOptions() {
        return this.options;
    }

    public List<CommandAction> getActions() {
        return this.actions;
    }

    public boolean isFlow() {
        return this.isFlow;
    }

    public List<CommandAction.SetVar> getSetVars() {
        return this.setVars;
    }

    public void setCommand(final String command) {
        this.command = command;
    }

    public void setMac(final String mac) {
        this.mac = mac;
    }

    public void setDetails(final T_DETAILS details) {
        this.details = details;
    }

    public void setFromId(final String fromId) {
        this.fromId = fromId;
    }

    public void setStepId(final String stepId) {
        this.stepId = stepId;
    }

    public void setOpTimeout(final String opTimeout) {
        this.opTimeout = opTimeout;
    }

    public void setOptions(final List<Option> options) {
        this.options = options;
    }

    public void setActions(final List<CommandAction> actions) {
        this.actions = actions;
    }

    public void setFlow(final boolean isFlow) {
        this.isFlow = isFlow;
    }

    public void setSetVars(final List<CommandAction.SetVar> setVars) {
        this.setVars = setVars;
    }

    @Override
    public String toString() {
        return "Command(" +
                "TAG=" + this.getTAG() +
                ", command=" + this.getCommand() +
                ", mac=" + this.getMac() +
                ", details=" + this.getDetails() +
                ", fromId=" + this.getFromId() +
                ", stepId=" + this.getStepId() +
                ", opTimeout=" + this.getOpTimeout() +
                ", options=" + this.getOptions() +
                ", actions=" + this.getActions() +
                ", isFlow=" + this.isFlow() +
                ", setVars=" + this.getSetVars() +
                ")";
    }
}
