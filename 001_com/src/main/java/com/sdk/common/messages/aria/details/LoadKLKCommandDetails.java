/*
 * DETAILS payload carrying the KLK value as encryptedKLK and its SIGNATURE, both final and set
 * only by deserialization or copying.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoadKLKCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("KLK")
    private final String encryptedKLK;

    @Expose
    @SerializedName("SIGNATURE")
    private final String signature;

    private String salt;

    public String getEncryptedKLK() {
        return encryptedKLK;
    }

    public String getSignature() {
        return signature;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public LoadKLKCommandDetails(LoadKLKCommandDetails commandDetails) {
        super(commandDetails);
        this.encryptedKLK = commandDetails.encryptedKLK;
        this.signature = commandDetails.signature;
    }

    @Override
    public BaseCommandDetails copy() {
        return new LoadKLKCommandDetails(this);
    }
}
