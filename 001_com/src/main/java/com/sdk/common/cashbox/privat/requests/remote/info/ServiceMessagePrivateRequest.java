/*
 * Turns a service message into a list request for the ECR logic and wraps the list that comes
 * back. RemotePrivateRequest.handleRequest calls getAriaRequest, runs that request through the
 * listener, then hands the answer to getResponse here.
 */
package com.sdk.common.cashbox.privat.requests.remote.info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.MsgType;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.responses.ListDataPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.ListDataRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.ListDataResponse;
import com.sdk.common.cashbox.response.Response;

/**
 * Service message asking for a list: getMerchantList or getMaskList.
 */
public class ServiceMessagePrivateRequest extends RemotePrivateRequest<ServiceMessagePrivateRequest.ServiceMessageRequestParams> {
    /**
     * Read from the incoming params: msgType selects which list is asked for and is echoed back in
     * the answer.
     */
    public static class ServiceMessageRequestParams extends PrivateParams {
        @Expose @SerializedName("msgType") private MsgType msgType = null;
        @Expose @SerializedName("merchantId") private String merchantId = null;
    }

    @Override
    protected Request getAriaRequest(PrivateRequest request) {
        // Only GET_MERCHANT_LIST asks for merchants; any other msgType, null included, asks for
        // the mask list.
        return ListDataRequest.builder()
                .operationCode(getParams().msgType == MsgType.GET_MERCHANT_LIST ? ListDataRequest.GET_MERCHANT_LIST_KEY : ListDataRequest.GET_MASK_LIST_KEY)
                .merchantId(getParams().merchantId)
                .build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest request) {
        // The cast relies on the logic answering a ListDataRequest with a ListDataResponse; the
        // error flag and description come from the inherited two-argument getResponse.
        return getResponse(ariaResponse, ListDataPrivateResponse.ListDataResponseParams.builder()
                .responseCode(getResponseCode(ariaResponse))
                .msgType(getParams().msgType.getValue())
                .data(((ListDataResponse) ariaResponse).getData())
                .build());
    }
}
