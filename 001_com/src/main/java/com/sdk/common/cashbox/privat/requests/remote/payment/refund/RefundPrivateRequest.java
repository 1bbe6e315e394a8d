/*
 * Sends a refund through the ECR logic for the merchant, with the params' rrn as the transaction
 * number, and maps the RefundResponse into payment params. Subclasses in this package reuse it
 * unchanged.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment.refund;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemoteRequestParams;
import com.sdk.common.cashbox.privat.responses.PaymentPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.RefundRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.RefundResponse;
import com.sdk.common.cashbox.response.Response;

/**
 * Refund of the amount to the card of the transaction with the given rrn.
 */
public class RefundPrivateRequest extends RemotePrivateRequest<RemoteRequestParams> {

    @Override
    protected Request getAriaRequest(PrivateRequest request) {
        // Here rrn, not invoiceNumber, fills trxNumber, unlike the cancellation request.
        RefundRequest refundRequest = RefundRequest.builder()
                .merchantId(getParams().getMerchantId())
                .trxNumber(getParams().getRrn())
                .build();
        // Parsing comes after build so that a bad amount can flag refundRequest; a flagged request
        // makes handleRequest reply with its description and skip the logic.
        refundRequest.setAmount(getAmount(refundRequest, getParams().getAmount()));
        return refundRequest;
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest request) {
        RefundResponse response = (RefundResponse) ariaResponse;
        // rrn and pan are not copied back; approvalCode comes from getApprovalCode, and
        // responseCode is SUCCESS_RESPONSE or GENERAL_ERROR depending on the logic's success.
        return getResponse(response, PaymentPrivateResponse.PaymentResponseParams.builder()
                .responseCode(getResponseCode(response))
                .amount(getAmount(response.getAmount()))
                .merchant(response.getMerchantId())
                .terminalId(response.getExtDeviceId())
                .invoiceNumber(response.getUniqTrxNumber())
                .approvalCode(response.getApprovalCode())
                .cardExpiryDate(response.getExpDate())
                .cardHolderName(response.getCardHolderName())
                .issuerName(response.getIssuerName())
                .paymentSystem(response.getPaymentSystem())
                .bankAcquirer(response.getAcquiringBank())
                .trnStatus(response.getTrxStatus())
                .dateTime(response.getExtDeviceDateTime())
                .receipt(response.getPrintData())
                .build());
    }
}
