package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Option;
import java.util.ArrayList;
import java.util.List;

/**
 * Idle wait: an optional form shown while waiting, with its options.
 */
public class IdleCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("FORM_ID")
    private String formId;
    @Expose
    @SerializedName("OPTIONS")
    private List<Option> commandOptionList;

    public IdleCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public IdleCommandDetails(IdleCommandDetails details) {
        super(details);
        this.formId = details.formId;
        if (details.commandOptionList != null) {
            this.commandOptionList = new ArrayList<>();
            for (Option o : details.commandOptionList) this.commandOptionList.add(new Option(o));
        }
    }

    @Override
    public IdleCommandDetails copy() {
        return new IdleCommandDetails(this);
    }

    public String getFormId() {
        return formId;
    }

    public List<Option> getCommandOptionList() {
        return commandOptionList;
    }
}
