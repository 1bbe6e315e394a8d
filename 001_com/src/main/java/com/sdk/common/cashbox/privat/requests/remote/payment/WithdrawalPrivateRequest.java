/*
 * Cancels a transaction through the ECR logic: the invoice number from the params becomes the
 * VoidRequest's trxNumber, and the amount string is parsed before sending. The VoidResponse is
 * then mapped into payment params with merchant, card and status details.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemoteRequestParams;
import com.sdk.common.cashbox.privat.responses.PaymentPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.requests.VoidRequest;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.cashbox.response.VoidResponse;

/**
 * Cancels, in full or in part, the transaction with the given invoice number.
 */
public class WithdrawalPrivateRequest extends RemotePrivateRequest<RemoteRequestParams> {

    @Override
    protected Request getAriaRequest(PrivateRequest request) {
        // Merchant and transaction number are set first so that the request exists to receive an
        // error flag from the amount check.
        VoidRequest voidRequest = VoidRequest.builder()
                .merchantId(getParams().getMerchantId())
                .trxNumber(getParams().getInvoiceNumber())
                .build();
        // If the amount can't be read, getAmount marks voidRequest as failed and sets null;
        // handleRequest then answers with that description and never calls the logic.
        voidRequest.setAmount(getAmount(voidRequest, getParams().getAmount()));
        return voidRequest;
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest request) {
        VoidResponse response = (VoidResponse) ariaResponse;
        // approvalCode comes from getApprovalCode and rrn from getRefNumber; pan and signVerify
        // are not set for a cancellation.
        return getResponse(response, PaymentPrivateResponse.PaymentResponseParams.builder()
                .responseCode(getResponseCode(response))
                .amount(getAmount(response.getAmount()))
                .merchant(response.getMerchantId())
                .terminalId(response.getExtDeviceId())
                .invoiceNumber(response.getUniqTrxNumber())
                .rrn(response.getRefNumber())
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
