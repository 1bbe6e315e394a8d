/*
 * Holds the fields of a JSON request that Gson writes under the given keys: serial numbers, a
 * schema name, a PEM string, an IMEI list and a phone number. The setters for sn, vsn, imeis and
 * phone replace null with an empty value, so those keys are still written even though Gson skips
 * null fields by default. posPem has no such replacement.
 */
package com.torrovik.cardterminal.service;

import com.torrovik.cardterminal.hal.onboarding.T2POnboarding;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class CAInitRequestMessage {

    @Expose
    @SerializedName("sn")
    private String sn;

    @Expose
    @SerializedName("vsn")
    private String vsn;

    @Expose
    @SerializedName("schema")
    private String schema;

    @Expose
    @SerializedName("pos-pem")
    private String posPem;

    @Expose
    @SerializedName("imeis")
    private String[] imeis;

    @Expose
    @SerializedName("phone")
    private String phone;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        if (sn == null) {
            sn = "";
        }
        this.sn = sn;
    }

    public String getVsn() {
        return vsn;
    }

    public void setVsn(String vsn) {
        if (vsn == null) {
            vsn = "";
        }
        this.vsn = vsn;
    }

    public String getSchema() {
        return schema;
    }

    /**
     * Stores the schema's value() string rather than the enum itself; a null schema throws
     * NullPointerException.
     */
    public void setSchema(T2POnboarding.Schema schema) {
        this.schema = schema.value();
    }

    public String getPosPem() {
        return posPem;
    }

    public void setPosPem(String posPem) {
        this.posPem = posPem;
    }

    public String[] getImeis() {
        return imeis;
    }

    public void setImeis(String[] imeis) {

        if (imeis == null) {

            // A null list becomes a one-element array holding an empty string, so the imeis key is
            // written rather than omitted.
            imeis = new String[] {""};
        }

        this.imeis = imeis;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {

        if (phone == null) {

            phone = "";
        }

        this.phone = phone;
    }

    @Override
    public String toString() {
        return "CAInitRequestMessage{" +
                "sn='" + sn + '\'' +
                ", vsn='" + vsn + '\'' +
                ", schema='" + schema + '\'' +
                ", posPem='" + posPem + '\'' +
                ", imeis=" + Arrays.toString(imeis) +
                ", phone='" + phone + '\'' +
                '}';
    }
}
