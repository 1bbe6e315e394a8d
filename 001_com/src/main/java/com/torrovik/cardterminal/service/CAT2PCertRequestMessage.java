/*
 * Gson model for a certificate request carrying a nonce, schema name, CSR, PEM, JWS, token and
 * IMEI list under the given JSON keys. Only the IMEI setter replaces null. Null string fields are
 * therefore left out of the JSON under Gson's default settings, while imeis is always present once
 * set.
 */
package com.torrovik.cardterminal.service;

import com.torrovik.cardterminal.hal.onboarding.T2POnboarding;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class CAT2PCertRequestMessage {

    @Expose
    @SerializedName("nonce")
    private String nonce;

    @Expose
    @SerializedName("schema")
    private String schema;

    @Expose
    @SerializedName("csr")
    private String csr;

    @Expose
    @SerializedName("pem")
    private String pem;

    @Expose
    @SerializedName("jws")
    private String jws;

    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("imeis")
    private String[] imeis;

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getSchema() {
        return schema;
    }

    /**
     * Stores schema.value(); passing null throws NullPointerException.
     */
    public void setSchema(T2POnboarding.Schema schema) {
        this.schema = schema.value();
    }

    public String getCsr() {
        return csr;
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }

    public String getPem() {
        return pem;
    }

    public void setPem(String pem) {
        this.pem = pem;
    }

    public String getJws() {
        return jws;
    }

    public void setJws(String jws) {
        this.jws = jws;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String[] getImeis() {
        return imeis;
    }

    public void setImeis(String[] imeis) {

        if (imeis == null) {

            // A null list becomes a single empty string, so the imeis key is written rather than
            // omitted.
            imeis = new String[] {""};
        }
        this.imeis = imeis;
    }

    @Override
    public String toString() {
        // Prints every field, including token, jws and pem, in full.
        return "CAT2PCertRequestMessage{" +
                "nonce='" + nonce + '\'' +
                ", schema='" + schema + '\'' +
                ", csr='" + csr + '\'' +
                ", pem='" + pem + '\'' +
                ", jws='" + jws + '\'' +
                ", token='" + token + '\'' +
                ", imeis=" + Arrays.toString(imeis) +
                '}';
    }
}
