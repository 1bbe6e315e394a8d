/*
 * Base type for a request that Gson reads or writes as JSON with the fields method, step, error,
 * errorDescription and params. Each subclass fills in isOneAtTime and handleRequest, and
 * handleRequest turns the request into the bytes of a reply. getBusyResponse builds a ready reply
 * for when the device is taken. Replies echo the request's method and step so the caller can pair
 * them.
 */
package com.sdk.common.cashbox.privat.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateMethod;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.SystemMsgType;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.ServiceMessagePrivateResponse;

import java.util.HashMap;
import java.util.Map;

public abstract class PrivateRequest<T_PARAMS extends PrivateParams> {

    protected static final String GENERAL_ERROR = "1000";
    protected static final String SUCCESS_RESPONSE = "0000";

    @Expose
    @SerializedName("method")
    private PrivateMethod method = null;

    @Expose
    @SerializedName("step")
    private int step = 0;

    @Expose
    @SerializedName("error")
    private boolean error = false;

    @Expose
    @SerializedName("errorDescription")
    private String errorDescription = null;

    /**
     * Typed by the subclass, so each request kind carries its own params shape. It is protected so
     * subclasses can read it directly.
     */
    @Expose
    @SerializedName("params")
    protected T_PARAMS params = null;

    /**
     * The default reports every field as present. A subclass that needs input overrides this
     * method and getEmptyVariablesName together.
     */
    public boolean variablesFilled() {
        return true;
    }

    public String getEmptyVariablesName() {
        return "";
    }

    /**
     * When true, the request must not run while another one is busy, and the caller answers with
     * getBusyResponse instead.
     */
    public abstract boolean isOneAtTime();

    public abstract byte[] handleRequest(CashboxService.CashboxListener listener);

    /**
     * Builds a reply whose service message params hold msgType "deviceBusy", with error false. It
     * copies this request's step and method, then serializes the reply through PrivateBytesUtil.
     */
    public byte[] getBusyResponse() {
        // This local map hides the params field, and the field is left unchanged.
        Map<String, String> params = new HashMap<>();
        params.put("msgType", SystemMsgType.DEVICE_BUSY.getValue());

        ServiceMessagePrivateResponse.ServiceMessageResponseParams serviceMessageResponseParams = ServiceMessagePrivateResponse.ServiceMessageResponseParams.newBuilder()
                .setParams(params)
                .build();

        PrivateResponse privateResponse = PrivateResponse.newBuilder()
                .setParams(serviceMessageResponseParams)
                .setError(false)
                .setStep(getStep())
                .setMethod(getMethod())
                .build();

        return PrivateBytesUtil.getBytesFromPrivateResponse(privateResponse);
    }

    @Override
    public String toString() {
        return "PrivateRequest(method=" + getMethod() + ", step=" + getStep() + ", error=" + isError() + ", errorDescription=" + getErrorDescription() + ", params=" + getParams() + ")";
    }

    public PrivateMethod getMethod() {
        return this.method;
    }

    public int getStep() {
        return this.step;
    }

    public boolean isError() {
        return this.error;
    }

    public String getErrorDescription() {
        return this.errorDescription;
    }

    public T_PARAMS getParams() {
        return this.params;
    }

    public void setMethod(final PrivateMethod method) {
        this.method = method;
    }

    public void setStep(final int step) {
        this.step = step;
    }

    public void setError(final boolean error) {
        this.error = error;
    }

    public void setErrorDescription(final String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public void setParams(final T_PARAMS params) {
        this.params = params;
    }
}
