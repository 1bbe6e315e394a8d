/*
 * Asks the ECR logic for one merchant's reconciliation copy and returns it as a
 * ListDataPrivateResponse. No amount is read, so building the request here sets no error.
 */
package com.sdk.common.cashbox.privat.requests.remote.info;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemoteRequestParams;
import com.sdk.common.cashbox.privat.responses.ListDataPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.ListDataRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.ListDataResponse;
import com.sdk.common.cashbox.response.Response;

/**
 * Copy of the last reconciliation of the merchant.
 */
public class VerifyCopyPrivateRequest extends RemotePrivateRequest<RemoteRequestParams> {

    @Override
    protected Request getAriaRequest(PrivateRequest request) {
        // Only merchantId is taken from the shared params; amount, rrn and invoiceNumber are
        // ignored.
        return ListDataRequest.builder()
                .operationCode(ListDataRequest.VERIFY_COPY_KEY)
                .merchantId(getParams().getMerchantId())
                .build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest request) {
        // msgType is not set, so the list answer carries just the response code and the data.
        return getResponse(ariaResponse, ListDataPrivateResponse.ListDataResponseParams.builder()
                .responseCode(getResponseCode(ariaResponse))
                .data(((ListDataResponse) ariaResponse).getData())
                .build());
    }
}
