package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * KDM certificate sent to the terminal.
 */
public class SendCertCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("CERT")
    private String certificate;

    public SendCertCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public SendCertCommandDetails(SendCertCommandDetails details) {
        super(details);
        this.certificate = details.certificate;
    }

    @Override
    public SendCertCommandDetails copy() {
        return new SendCertCommandDetails(this);
    }

    public String getCertificate() {
        return certificate;
    }
}
