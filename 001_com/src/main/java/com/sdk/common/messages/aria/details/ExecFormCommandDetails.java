/*
 * DETAILS payload for a form, holding FORM_ID, IGNORE_ERROR, DK and MELODY strings plus the form's
 * own OPTIONS list, separate from the command's OPTIONS.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Option;

import java.util.ArrayList;
import java.util.List;

public class ExecFormCommandDetails extends BaseCommandDetails {

    @Expose
    @SerializedName("IGNORE_ERROR")
    private final String ignoreError;
    @Expose
    @SerializedName("FORM_ID")
    private final String formId;
    @Expose
    @SerializedName("OPTIONS")
    private List<Option> commandOptionList;
    @Expose
    @SerializedName("DK")
    private final String DK;
    @Expose
    @SerializedName("MELODY")
    private String melody;

    /**
     * With no no-arg constructor, instances other than copies come from Gson, which fills the
     * final fields by reflection. The source must be non-null. Each option is rebuilt through
     * Option's copy constructor, so the copy shares no Option objects, and a null list stays null.
     */
    public ExecFormCommandDetails(ExecFormCommandDetails details){
        super(details);
        this.formId = details.formId;
        this.ignoreError = details.ignoreError;
        this.DK = details.DK;
        this.melody = details.melody;
        if(details.commandOptionList != null){
            this.commandOptionList = new ArrayList<>();
            for (Option option : details.commandOptionList) {
                this.commandOptionList.add(new Option(option));
            }
        }
    }

    public String getIgnoreError() {
        return ignoreError;
    }

    public String getFormId() {
        return formId;
    }

    public String getDK() {
        return DK;
    }

    public List<Option> getCommandOptionList() {
        return commandOptionList;
    }

    @Override
    public BaseCommandDetails copy() {
        return new ExecFormCommandDetails(this);
    }

    public String getMelody() {
        return melody;
    }
}
