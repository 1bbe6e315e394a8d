/*
 * Gson model of the CA's JSON reply: a status mapped to SUCCESS or ERROR and a data object with an
 * error code, nonce, PEM strings, a compromised flag and a nested config holding a host URI and
 * PEM. Fields are filled by reflection, so there are no setters. @SerializedName maps the
 * hyphenated JSON keys, and @Expose lets a Gson built with excludeFieldsWithoutExposeAnnotation
 * still read every field.
 */
package com.torrovik.cardterminal.service;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CAT2PResponseMessage {

    @Expose
    @SerializedName("status")
    private Status status;

    @Expose
    @SerializedName("data")
    private Data data;

    /**
     * Under Gson's enum handling, a status string other than "success" or "error" leaves status
     * null.
     */
    enum Status {
        @SerializedName("success")
        SUCCESS,
        @SerializedName("error")
        ERROR
    }


    public class Data {
        @Expose
        @SerializedName("error-code")
        private String errorCode;
        @Expose
        @SerializedName("nonce")
        private String nonce;
        @Expose
        @SerializedName("ca-pem")
        private String caPem;
        @Expose
        @SerializedName("pos-pem")
        private String posPem;
        @Expose
        @SerializedName("config")
        private Config config;
        /**
         * A reply without a "compromised" key leaves this false.
         */
        @Expose
        @SerializedName("compromised")
        private boolean compromised;

        public String getErrorCode() {
            return errorCode;
        }

        public String getNonce() {
            return nonce;
        }

        public String getCaPem() {
            return caPem;
        }

        public String getPosPem() {
            return posPem;
        }

        public Config getConfig() {
            return config;
        }

        public boolean isCompromised() {
            return compromised;
        }

        public class Config {
            @Expose
            @SerializedName("host-uri")
            private String hostUri;
            @Expose
            @SerializedName("host-pem")
            private String hostPem;

            public String getHostUri() {
                return hostUri;
            }

            public String getHostPem() {
                return hostPem;
            }
        }
    }


    public Status getStatus() {
        return status;
    }

    /**
     * Requires status to be set: when it is null, getStatus().equals throws NullPointerException
     * instead of returning false.
     */
    public boolean isSuccess() {
        return getStatus().equals(Status.SUCCESS);
    }


    public Data getData() {
        return data;
    }
}
