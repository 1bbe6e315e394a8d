/*
 * Gson model of the certificate authority's reply: a success flag and, under the JSON key "body",
 * the certificate, cad_certificate and root_certificate strings. Only @Expose fields are read,
 * which matches the Gson that CertificationAuthorityService builds.
 */
package com.sdk.common.services.aria;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CAResponseMessage {
    /**
     * A non-static inner class, so each instance belongs to a CAResponseMessage; any field whose
     * key is missing from the JSON stays null.
     */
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

    @Expose
    @SerializedName("success")
    private boolean success;

    @Expose
    @SerializedName("body")
    private Cert cert;

    public boolean isSuccess() {
        return success;
    }

    public Cert getCert() {
        return cert;
    }
}
