/*
 * Runs a reconciliation for one merchant through the ECR logic and maps the ReconciliationResponse
 * into payment params. handleRequest builds the request with getAriaRequest, passes it to the
 * listener and gives the answer to getResponse.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment.verify;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemoteRequestParams;
import com.sdk.common.cashbox.privat.responses.PaymentPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.ReconciliationRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.ReconciliationResponse;
import com.sdk.common.cashbox.response.Response;

/**
 * Reconciliation (end of day) for the merchant.
 */
public class VerifyPrivateRequest extends RemotePrivateRequest<RemoteRequestParams> {

    @Override
    protected Request getAriaRequest(PrivateRequest request) {
        // No amount is parsed, so this request fails before reaching the logic only if the private
        // request was already flagged as failed.
        return ReconciliationRequest.builder().merchantId(getParams().getMerchantId()).build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest request) {
        ReconciliationResponse response = (ReconciliationResponse) ariaResponse;
        // Besides the audit fields, merchant, terminal id and date-time are copied; the amount and
        // card details stay unset.
        return getResponse(response, PaymentPrivateResponse.PaymentResponseParams.builder()
                .responseCode(getResponseCode(response))
                .merchant(response.getMerchantId())
                .terminalId(response.getExtDeviceId())
                .invoiceNumber(response.getUniqTrxNumber())
                .trnStatus(response.getTrxStatus())
                .dateTime(response.getExtDeviceDateTime())
                .receipt(response.getPrintData())
                .build());
    }
}
