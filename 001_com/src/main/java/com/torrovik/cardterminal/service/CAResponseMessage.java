/*
 * Gson model for a CA response: a success flag, plus a Cert read from the JSON key "body" that
 * holds the certificate, the CAD certificate and the root certificate as strings. A missing
 * success key leaves the flag false, and a missing body leaves getCert returning null.
 */
package com.torrovik.cardterminal.service;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CAResponseMessage {

    @Expose
    @SerializedName("success")
    private boolean success;

    @Expose
    @SerializedName("body")
    private Cert cert;

    public class Cert {

        @Expose
        @SerializedName("certificate")
        private String certificate;

        @Expose
        @SerializedName("cad_certificate")
        private String cadCertificate;

        @Expose
        @SerializedName("root_certificate")
        private String rootCertificate;

        public String getCertificate() {
            return certificate;
        }

        public String getCadCertificate() {
            return cadCertificate;
        }

        public String getRootCertificate() {
            return rootCertificate;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public Cert getCert() {
        return cert;
    }
}
