/*
 * Holds the fields of a card-read command as Gson maps them from JSON keys, each marked @Expose so
 * a Gson instance set to exclude unexposed fields still includes them. Every value stays a string;
 * nothing here parses or checks it. copy() calls the copy constructor, which shares the immutable
 * strings and rebuilds the option list from fresh Option objects, so the copy and its source share
 * no list. Values are only read through getters; the class has no setters.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Option;
import java.util.ArrayList;
import java.util.List;

/**
 * Card read request: allowed read methods ("1" enables one), amount and currency for the EMV kernel, the form and its options, and REFRESH (ms) for reads that the loop may leave running.
 */
public class ReadCardCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("EMV_TRX_TYPE")
    private String emvTrxType;
    @Expose
    @SerializedName("AMT")
    private String amount;
    @Expose
    @SerializedName("AMT_OTHER")
    private String amountOther;
    @Expose
    @SerializedName("CURR")
    private String currency;
    @Expose
    @SerializedName("DK")
    private String DK;
    @Expose
    @SerializedName("ICC")
    private String ICC;
    @Expose
    @SerializedName("MAGSTRIPE")
    private String magstripe;
    @Expose
    @SerializedName("CTLS")
    private String CTLS;
    @Expose
    @SerializedName("MANUAL_ENTRY")
    private String manualEntry;
    @Expose
    @SerializedName("IGNORE_MAGSTRIPE_ERROR")
    private String ignorMagstripeError;
    @Expose
    @SerializedName("FORM_ID")
    private String formId;
    @Expose
    @SerializedName("OPTIONS")
    private List<Option> options;
    @Expose
    @SerializedName("REFRESH")
    private String refresh;

    public ReadCardCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public ReadCardCommandDetails(ReadCardCommandDetails details) {
        super(details);
        this.emvTrxType = details.emvTrxType;
        this.amount = details.amount;
        this.amountOther = details.amountOther;
        this.currency = details.currency;
        this.DK = details.DK;
        this.ICC = details.ICC;
        this.magstripe = details.magstripe;
        this.CTLS = details.CTLS;
        this.manualEntry = details.manualEntry;
        this.ignorMagstripeError = details.ignorMagstripeError;
        this.formId = details.formId;
        // A null list stays null in the copy rather than becoming empty, so an absent OPTIONS can
        // still be told apart from an empty one.
        if (details.options != null) {
            this.options = new ArrayList<>();
            // Each element becomes a new Option built from the old one, so the two lists hold
            // distinct Option objects.
            for (Option o : details.options) this.options.add(new Option(o));
        }
        this.refresh = details.refresh;
    }

    @Override
    public ReadCardCommandDetails copy() {
        return new ReadCardCommandDetails(this);
    }

    public String getEmvTrxType() {
        return emvTrxType;
    }

    public String getAmount() {
        return amount;
    }

    public String getAmountOther() {
        return amountOther;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDK() {
        return DK;
    }

    public String getICC() {
        return ICC;
    }

    public String getMagstripe() {
        return magstripe;
    }

    public String getCTLS() {
        return CTLS;
    }

    public String getManualEntry() {
        return manualEntry;
    }

    /**
     * True only for exactly "1".
     */
    public boolean isIgnorMagstripeError() {
        // Calling equals on the literal makes a null field give false instead of throwing; "01", "
        // 1" or "true" also give false.
        return "1".equals(ignorMagstripeError);
    }

    public String getFormId() {
        return formId;
    }

    public List<Option> getOptions() {
        // Returns the held list, not a copy, so changes made through it alter this object; call
        // copy() first to edit separately.
        return options;
    }

    public String getRefresh() {
        return refresh;
    }
}
