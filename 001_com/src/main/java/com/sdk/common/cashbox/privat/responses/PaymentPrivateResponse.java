/*
 * Params shared by payment-type answers; each request fills, through the Lombok builder, only the
 * fields its logic response supplies, and the rest stay null.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

import lombok.Builder;

/**
 * Answer to an operation run through the ECR logic; fields the operation doesn't give are left out.
 */
public class PaymentPrivateResponse extends PrivateResponse<PaymentPrivateResponse.PaymentResponseParams> {

    /**
     * Fields have no defaults, so an unset field is null, which Gson skips unless null
     * serialization is turned on.
     */
    @Builder
    public static class PaymentResponseParams extends PrivateParams {
        /**
         * Holds SUCCESS_RESPONSE or GENERAL_ERROR, as chosen by
         * RemotePrivateRequest.getResponseCode from the logic's success.
         */
        @Expose @SerializedName("responseCode") String responseCode;
        /**
         * Amount as text, produced from the logic's amount by the requests' inherited getAmount
         * overload.
         */
        @Expose @SerializedName("amount") String amount;
        @Expose @SerializedName("merchant") String merchant;
        @Expose @SerializedName("terminalId") String terminalId;
        @Expose @SerializedName("invoiceNumber") String invoiceNumber;
        @Expose @SerializedName("rrn") String rrn;
        @Expose @SerializedName("approvalCode") String approvalCode;
        @Expose @SerializedName("pan") String pan;
        @Expose @SerializedName("cardExpiryDate") String cardExpiryDate;
        @Expose @SerializedName("cardHolderName") String cardHolderName;
        @Expose @SerializedName("issuerName") String issuerName;
        @Expose @SerializedName("paymentSystem") String paymentSystem;
        @Expose @SerializedName("bankAcquirer") String bankAcquirer;
        @Expose @SerializedName("signVerify") String signVerify;
        @Expose @SerializedName("trnStatus") String trnStatus;
        @Expose @SerializedName("dateTime") String dateTime;
        @Expose @SerializedName("receipt") String receipt;
    }
}
