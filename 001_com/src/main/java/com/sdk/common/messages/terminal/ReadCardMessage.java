/*
 * Carries card-read values. Fifteen exposed fields travel in JSON under their SerializedName keys,
 * while five more (pan, encryptedPan, encryptedExpDate, cardHolderName, formattedAmount) have no
 * Expose and so never enter messageToJson output. getSetVars turns a selected subset of both kinds
 * into CommandAction.SetVar entries with names starting RC_. The copy constructor carries over
 * every field, so copy() and messageToJson see the same data as the original.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.CommandAction;

import java.util.ArrayList;
import java.util.List;

public class ReadCardMessage extends Message {
    /**
     * messageToJson writes each exposed field under the key in its SerializedName, for example
     * formFactor as FORM_FACTOR.
     */
    @SerializedName("FORM_FACTOR") @Expose private String formFactor;
    @SerializedName("AID") @Expose private String AID;
    @SerializedName("AIP") @Expose private String AIP;
    @SerializedName("APP_LABEL") @Expose private String appLabel;
    @SerializedName("C_CNTRY") @Expose private String country;
    /**
     * Written to JSON as ENCRYPTED_CARD_DATA, but getSetVars does not pass it on.
     */
    @SerializedName("ENCRYPTED_CARD_DATA") @Expose private String encryptedCardData;
    @SerializedName("ENTRY_MODE") @Expose private String entryMode;
    @SerializedName("PAN_MASKED") @Expose private String panMasked;
    @SerializedName("PAN_SN") @Expose private String panSn;
    @SerializedName("EXP_DATE") @Expose private String expDate;
    /**
     * ATC, currency, appPrefName and issuerCodeTableIndex likewise appear only in JSON and have no
     * SetVar entry.
     */
    @SerializedName("ATC") @Expose private String ATC;
    @SerializedName("C_CURR") @Expose private String currency;
    @SerializedName("APP_PREF_NAME") @Expose private String appPrefName;
    @SerializedName("ISSUER_CODE_TABLE_INDEX") @Expose private String issuerCodeTableIndex;
    @SerializedName("RC_ADD_CARD_DATA_ENCRYPTED") @Expose private String addCardDataEncrypted;
    /**
     * Without Expose, the Gson setup in messageToJson leaves these five out of the JSON; they
     * reach other code only through their getters and getSetVars.
     */
    private String pan;
    private String encryptedPan;
    private String encryptedExpDate;
    private String cardHolderName;
    private String formattedAmount;

    /**
     * Copies all twenty own fields after the base four; the values are immutable Strings, so the
     * copy shares no changeable state with the source.
     */
    public ReadCardMessage(ReadCardMessage message) {
        super(message);
        if(message == null)
            return;
        this.AID = message.AID;
        this.AIP = message.AIP;
        this.appLabel = message.appLabel;
        this.country = message.country;
        this.encryptedCardData = message.encryptedCardData;
        this.entryMode = message.entryMode;
        this.panMasked = message.panMasked;
        this.panSn = message.panSn;
        this.expDate = message.expDate;
        this.encryptedExpDate = message.encryptedExpDate;
        this.ATC = message.ATC;
        this.currency = message.currency;
        this.formFactor = message.formFactor;
        this.appPrefName = message.appPrefName;
        this.issuerCodeTableIndex = message.issuerCodeTableIndex;
        this.pan = message.pan;
        this.encryptedPan = message.encryptedPan;
        this.cardHolderName = message.cardHolderName;
        this.addCardDataEncrypted = message.addCardDataEncrypted;
        this.formattedAmount = message.formattedAmount;
    }

    /**
     * Builds a fresh list on each call, adding one SetVar for each non-null value in a fixed order
     * from RC_AID to RC_ADD_CARD_DATA_ENCRYPTED; null values are skipped, not sent as empty. For
     * example, AID "A0" and panSn "01" with all else null give [RC_AID=A0, RC_PAN_SN=01]. If every
     * listed field is null, the list is empty.
     */
    public List<CommandAction.SetVar> getSetVars() {
        List<CommandAction.SetVar> setVars = new ArrayList<>();
        if(this.getAID() != null)
            setVars.add(new CommandAction.SetVar("RC_AID",this.getAID()));
        if(this.getAIP() != null)
            setVars.add(new CommandAction.SetVar("RC_AIP",this.getAIP()));
        if(this.getAppLabel() != null)
            setVars.add(new CommandAction.SetVar("RC_APP_LABEL",this.getAppLabel()));
        if(this.getCountry() != null)
            setVars.add(new CommandAction.SetVar("RC_C_CNTRY",this.getCountry()));
        if(this.getEntryMode() != null)
            setVars.add(new CommandAction.SetVar("RC_ENTRY_MODE",this.getEntryMode()));
        // formFactor is added after entry mode, not in its declaration order; consumers of the
        // list see this sequence.
        if(this.getFormFactor() != null)
            setVars.add(new CommandAction.SetVar("RC_FORM_FACTOR",this.getFormFactor()));
        if(this.getPanMasked() != null)
            setVars.add(new CommandAction.SetVar("RC_PAN_MASKED",this.getPanMasked()));
        if(this.getPanSn() != null)
            setVars.add(new CommandAction.SetVar("RC_PAN_SN",this.getPanSn()));
        if(this.getExpDate() != null)
            setVars.add(new CommandAction.SetVar("RC_EXP_DATE",this.getExpDate()));
        // The unexposed values join here, so the plain pan and cardholder name reach the SetVar
        // list even though messageToJson never writes them.
        if(this.getPan() != null)
            setVars.add(new CommandAction.SetVar("RC_PAN",this.getPan()));
        if(this.getCardHolderName() != null)
            setVars.add(new CommandAction.SetVar("RC_CARDHOLDER_NAME",this.getCardHolderName()));
        if(this.getEncryptedPan() != null)
            setVars.add(new CommandAction.SetVar("RC_PAN_ENCRYPTED",this.getEncryptedPan()));
        if(this.getEncryptedExpDate() != null)
            setVars.add(new CommandAction.SetVar("RC_EXP_DATE_ENCRYPTED",this.getEncryptedExpDate()));
        if(this.getFormattedAmount() != null)
            setVars.add(new CommandAction.SetVar("RC_FORMATTED_AMOUNT",this.getFormattedAmount()));
        // This is the only value whose SetVar name equals its JSON key; the others differ, such as
        // AID in JSON against RC_AID here.
        if(this.getAddCardDataEncrypted() != null)
            setVars.add(new CommandAction.SetVar("RC_ADD_CARD_DATA_ENCRYPTED",this.getAddCardDataEncrypted()));
        // The caller owns the returned list; adding or removing entries does not change this
        // message.
        return setVars;
    }

    public Message copy(){
        return new ReadCardMessage(this);
    }

    public String getFormFactor() {
        return this.formFactor;
    }

    public String getAID() {
        return this.AID;
    }

    public String getAIP() {
        return this.AIP;
    }

    public String getAppLabel() {
        return this.appLabel;
    }

    public String getCountry() {
        return this.country;
    }

    public String getEncryptedCardData() {
        return this.encryptedCardData;
    }

    public String getEntryMode() {
        return this.entryMode;
    }

    public String getPanMasked() {
        return this.panMasked;
    }

    public String getPanSn() {
        return this.panSn;
    }

    public String getExpDate() {
        return this.expDate;
    }

    public String getATC() {
        return this.ATC;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getAppPrefName() {
        return this.appPrefName;
    }

    public String getIssuerCodeTableIndex() {
        return this.issuerCodeTableIndex;
    }

    public String getAddCardDataEncrypted() {
        return this.addCardDataEncrypted;
    }

    public String getPan() {
        return this.pan;
    }

    public String getEncryptedPan() {
        return this.encryptedPan;
    }

    public String getEncryptedExpDate() {
        return this.encryptedExpDate;
    }

    public String getCardHolderName() {
        return this.cardHolderName;
    }

    public String getFormattedAmount() {
        return this.formattedAmount;
    }

    public void setFormFactor(final String formFactor) {
        this.formFactor = formFactor;
    }

    public void setAID(final String AID) {
        this.AID = AID;
    }

    public void setAIP(final String AIP) {
        this.AIP = AIP;
    }

    public void setAppLabel(final String appLabel) {
        this.appLabel = appLabel;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public void setEncryptedCardData(final String encryptedCardData) {
        this.encryptedCardData = encryptedCardData;
    }

    public void setEntryMode(final String entryMode) {
        this.entryMode = entryMode;
    }

    public void setPanMasked(final String panMasked) {
        this.panMasked = panMasked;
    }

    public void setPanSn(final String panSn) {
        this.panSn = panSn;
    }

    public void setExpDate(final String expDate) {
        this.expDate = expDate;
    }

    public void setATC(final String ATC) {
        this.ATC = ATC;
    }

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    public void setAppPrefName(final String appPrefName) {
        this.appPrefName = appPrefName;
    }

    public void setIssuerCodeTableIndex(final String issuerCodeTableIndex) {
        this.issuerCodeTableIndex = issuerCodeTableIndex;
    }

    public void setAddCardDataEncrypted(final String addCardDataEncrypted) {
        this.addCardDataEncrypted = addCardDataEncrypted;
    }

    public void setPan(final String pan) {
        this.pan = pan;
    }

    public void setEncryptedPan(final String encryptedPan) {
        this.encryptedPan = encryptedPan;
    }

    public void setEncryptedExpDate(final String encryptedExpDate) {
        this.encryptedExpDate = encryptedExpDate;
    }

    public void setCardHolderName(final String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setFormattedAmount(final String formattedAmount) {
        this.formattedAmount = formattedAmount;
    }

    /**
     * Lists all twenty own fields, including the unexposed ones, but none of the four base fields.
     */
    public String toString() {
        return "ReadCardMessage(formFactor=" + this.getFormFactor() + ", AID=" + this.getAID() + ", AIP=" + this.getAIP() + ", appLabel=" + this.getAppLabel() + ", country=" + this.getCountry() + ", encryptedCardData=" + this.getEncryptedCardData() + ", entryMode=" + this.getEntryMode() + ", panMasked=" + this.getPanMasked() + ", panSn=" + this.getPanSn() + ", expDate=" + this.getExpDate() + ", ATC=" + this.getATC() + ", currency=" + this.getCurrency() + ", appPrefName=" + this.getAppPrefName() + ", issuerCodeTableIndex=" + this.getIssuerCodeTableIndex() + ", addCardDataEncrypted=" + this.getAddCardDataEncrypted() + ", pan=" + this.getPan() + ", encryptedPan=" + this.getEncryptedPan() + ", encryptedExpDate=" + this.getEncryptedExpDate() + ", cardHolderName=" + this.getCardHolderName() + ", formattedAmount=" + this.getFormattedAmount() + ")";
    }

    /**
     * Leaves every field null; getSetVars on such an object returns an empty list.
     */
    public ReadCardMessage() {
    }
}
