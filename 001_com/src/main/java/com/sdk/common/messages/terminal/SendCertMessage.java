/*
 * Message with three exposed strings, written under DEVICE_CERT, CAD_CERT and SALT next to the
 * base fields. It stores them as given and does no certificate handling of its own.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendCertMessage extends Message {
    @SerializedName("DEVICE_CERT") @Expose private String deviceCert;
    @SerializedName("CAD_CERT") @Expose private String cadCert;
    @SerializedName("SALT") @Expose private String salt;

    public SendCertMessage(SendCertMessage message) {
        super(message);
        if(message == null)
            return;
        // The copy order differs from the declaration order but has no effect, since each field is
        // assigned on its own.
        this.cadCert = message.cadCert;
        this.deviceCert = message.deviceCert;
        this.salt = message.salt;
    }

    public Message copy(){
        return new SendCertMessage(this);
    }

    public String getDeviceCert() {
        return this.deviceCert;
    }

    public String getCadCert() {
        return this.cadCert;
    }

    public String getSalt() {
        return this.salt;
    }

    public void setDeviceCert(final String deviceCert) {
        this.deviceCert = deviceCert;
    }

    public void setCadCert(final String cadCert) {
        this.cadCert = cadCert;
    }

    public void setSalt(final String salt) {
        this.salt = salt;
    }

    /**
     * Prints the full values of all three strings and none of the base fields.
     */
    public String toString() {
        return "SendCertMessage(deviceCert=" + this.getDeviceCert() + ", cadCert=" + this.getCadCert() + ", salt=" + this.getSalt() + ")";
    }

    public SendCertMessage() {
    }
}
