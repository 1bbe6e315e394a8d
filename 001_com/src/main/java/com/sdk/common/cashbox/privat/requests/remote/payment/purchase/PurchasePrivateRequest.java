/*
 * Runs a sale through the ECR logic for the merchant and amount in the params and maps the
 * SaleResponse into payment params. Several subclasses in this package inherit this flow
 * unchanged.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment.purchase;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemoteRequestParams;
import com.sdk.common.cashbox.privat.responses.PaymentPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.requests.SaleRequest;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.cashbox.response.SaleResponse;

/**
 * Sale of the amount, e.g. "12,50", for the merchant.
 */
public class PurchasePrivateRequest extends RemotePrivateRequest<RemoteRequestParams> {

    @Override
    protected Request getAriaRequest(PrivateRequest request) {
        // Only merchantId goes into the builder; the amount is set afterwards because parsing it
        // needs the built request to record an error on.
        SaleRequest saleRequest = SaleRequest.builder().merchantId(getParams().getMerchantId()).build();
        // An unreadable amount leaves the amount null and the request flagged, so handleRequest
        // answers with the error instead of running the sale.
        saleRequest.setAmount(getAmount(saleRequest, getParams().getAmount()));
        return saleRequest;
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest request) {
        SaleResponse response = (SaleResponse) ariaResponse;
        // Unlike refund and cancellation, a sale maps approvalCode from getAuthCode and also fills
        // pan and signVerify; responseCode is SUCCESS_RESPONSE when the logic reports success,
        // otherwise GENERAL_ERROR.
        return getResponse(response, PaymentPrivateResponse.PaymentResponseParams.builder()
                .responseCode(getResponseCode(response))
                .amount(getAmount(response.getAmount()))
                .merchant(response.getMerchantId())
                .terminalId(response.getExtDeviceId())
                .invoiceNumber(response.getUniqTrxNumber())
                .rrn(response.getRefNumber())
                .approvalCode(response.getAuthCode())
                .pan(response.getPan())
                .cardExpiryDate(response.getExpDate())
                .cardHolderName(response.getCardHolderName())
                .issuerName(response.getIssuerName())
                .paymentSystem(response.getPaymentSystem())
                .bankAcquirer(response.getAcquiringBank())
                .signVerify(response.getSignVerify())
                .trnStatus(response.getTrxStatus())
                .dateTime(response.getExtDeviceDateTime())
                .receipt(response.getPrintData())
                .build());
    }
}
