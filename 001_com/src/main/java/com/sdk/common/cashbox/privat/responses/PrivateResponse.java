/*
 * Envelope of private answers: method and step, error flag and description, and typed params. The
 * inner builder writes directly into the instance that newBuilder creates, and build returns that
 * instance. RemotePrivateRequest builds its answers this way on both the error path and the
 * logic's result.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateMethod;
import com.sdk.common.cashbox.privat.PrivateParams;

/**
 * Answer envelope: method and step of the request, the error flag with its description, and the
 * params.
 */
public class PrivateResponse<T_PARAMS extends PrivateParams> {

    @Expose
    @SerializedName("method")
    private PrivateMethod method = null;

    /**
     * Stays 0 when a builder never sets a step.
     */
    @Expose
    @SerializedName("step")
    private int step = 0;

    @Expose
    @SerializedName("error")
    private boolean error = false;

    /**
     * The error path fills this; a successful logic answer sets it to an empty string rather than
     * null.
     */
    @Expose
    @SerializedName("errorDescription")
    private String errorDescription = null;

    @Expose
    @SerializedName("params")
    private T_PARAMS params = null;

    public PrivateResponse() {
    }

    /**
     * Shallow copy: params and errorDescription are shared with the source, not cloned.
     */
    public PrivateResponse(PrivateResponse<T_PARAMS> object) {
        method = object.method;
        step = object.step;
        error = object.error;
        errorDescription = object.errorDescription;
        params = object.params;
    }

    /**
     * Typed as PrivateParams, so setParams accepts any params subclass; each call starts from a
     * fresh response.
     */
    public static PrivateResponse<PrivateParams>.PrivateResponseBuilder newBuilder() {
        return new PrivateResponse<PrivateParams>().new PrivateResponseBuilder();
    }

    public class PrivateResponseBuilder {

        public PrivateResponseBuilder setMethod(PrivateMethod method) {
            PrivateResponse.this.method = method;
            return this;
        }

        public PrivateResponseBuilder setStep(int step) {
            PrivateResponse.this.step = step;
            return this;
        }

        public PrivateResponseBuilder setError(boolean error) {
            PrivateResponse.this.error = error;
            return this;
        }

        public PrivateResponseBuilder setErrorDescription(String errorDescription) {
            PrivateResponse.this.errorDescription = errorDescription;
            return this;
        }

        public PrivateResponseBuilder setParams(T_PARAMS params) {
            PrivateResponse.this.params = params;
            return this;
        }

        public PrivateResponse<T_PARAMS> build() {
            return PrivateResponse.this;
        }
    }
}
