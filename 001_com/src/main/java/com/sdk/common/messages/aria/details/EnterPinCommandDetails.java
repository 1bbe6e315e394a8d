package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * PIN entry request. DK is a hex key saved before entry; ENCRYPTED_PAN is Base64 data decrypted by the crypto device.
 */
public class EnterPinCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("AMT")
    private String amount;
    @Expose
    @SerializedName("CURR")
    private String currency;
    @Expose
    @SerializedName("LANG_CODE")
    private String langCode;
    @Expose
    @SerializedName("MESSAGE")
    private String message;
    @Expose
    @SerializedName("SPIN")
    private String SPIN;
    @Expose
    @SerializedName("DK")
    private String dk;
    @Expose
    @SerializedName("ENCRYPTED_PAN")
    private String encryptedPan;

    public EnterPinCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public EnterPinCommandDetails(EnterPinCommandDetails details) {
        super(details);
        this.amount = details.amount;
        this.currency = details.currency;
        this.langCode = details.langCode;
        this.message = details.message;
        this.SPIN = details.SPIN;
        this.dk = details.dk;
        this.encryptedPan = details.encryptedPan;
    }

    @Override
    public EnterPinCommandDetails copy() {
        return new EnterPinCommandDetails(this);
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getMessage() {
        return message;
    }

    public String getSPIN() {
        return SPIN;
    }

    public String getDk() {
        return dk;
    }

    public String getEncryptedPan() {
        return encryptedPan;
    }
}
