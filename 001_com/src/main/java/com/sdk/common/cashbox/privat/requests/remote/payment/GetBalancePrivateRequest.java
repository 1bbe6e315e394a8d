/*
 * Queries the card balance for a merchant through the ECR logic and maps the BalanceResponse into
 * payment params. Only merchantId is sent; the answer fills amount, payment system, status,
 * date-time and receipt, and leaves the other payment fields unset.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemoteRequestParams;
import com.sdk.common.cashbox.privat.responses.PaymentPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.BalanceRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.BalanceResponse;
import com.sdk.common.cashbox.response.Response;

/**
 * Balance of the card.
 */
public class GetBalancePrivateRequest extends RemotePrivateRequest<RemoteRequestParams> {

    @Override
    protected Request getAriaRequest(PrivateRequest request) {
        // No amount is parsed, so building this request cannot flag it as failed.
        return BalanceRequest.builder().merchantId(getParams().getMerchantId()).build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest request) {
        BalanceResponse response = (BalanceResponse) ariaResponse;
        // The amount is turned into text by the inherited getAmount overload, and responseCode
        // follows the logic's success through getResponseCode.
        return getResponse(response, PaymentPrivateResponse.PaymentResponseParams.builder()
                .responseCode(getResponseCode(response))
                .amount(getAmount(response.getAmount()))
                .paymentSystem(response.getPaymentSystem())
                .trnStatus(response.getTrxStatus())
                .dateTime(response.getExtDeviceDateTime())
                .receipt(response.getPrintData())
                .build());
    }
}
