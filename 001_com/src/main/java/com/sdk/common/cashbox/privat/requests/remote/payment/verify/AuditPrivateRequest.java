/*
 * Asks the ECR logic for the merchant's transaction report and returns it as payment params
 * carrying only the response code, invoice number, status and receipt text. No amount is read, so
 * building the request sets no error.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment.verify;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemoteRequestParams;
import com.sdk.common.cashbox.privat.responses.PaymentPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.ReportRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.ReportResponse;
import com.sdk.common.cashbox.response.Response;

/**
 * Report of the merchant's transactions without closing the day.
 */
public class AuditPrivateRequest extends RemotePrivateRequest<RemoteRequestParams> {

    @Override
    protected Request getAriaRequest(PrivateRequest request) {
        // Only merchantId is taken from the shared params.
        return ReportRequest.builder().merchantId(getParams().getMerchantId()).build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest request) {
        ReportResponse response = (ReportResponse) ariaResponse;
        // The cast relies on the logic answering a ReportRequest with a ReportResponse; the
        // inherited getResponse sets the error flag and description from its success.
        return getResponse(response, PaymentPrivateResponse.PaymentResponseParams.builder()
                .responseCode(getResponseCode(response))
                .invoiceNumber(response.getUniqTrxNumber())
                .trnStatus(response.getTrxStatus())
                .receipt(response.getPrintData())
                .build());
    }
}
