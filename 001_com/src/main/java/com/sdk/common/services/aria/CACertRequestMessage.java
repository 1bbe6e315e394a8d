package com.sdk.common.services.aria;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body for the certification authority: the terminal's CSR in PEM.
 */
public class CACertRequestMessage {

    @Expose
    @SerializedName("csr")
    private String csr;

    public String getCsr() {
        return csr;
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }
}
