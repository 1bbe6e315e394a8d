/*
 * Handles a generic service request that carries amount, param, srvNum and merchantId, all as
 * strings. Validation needs all four to be non-empty, and getEmptyVariablesName reports the first
 * missing one in that fixed order. On success the reply echoes the requested amount and fills the
 * agreement number, card expiry date, hst_fld63_sf_89 and receipt with fixed literal values. On
 * failure all of these stay empty and the response code is "1000". No terminal or printer call is
 * made.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.ServiceGenericPrivateResponse;

public class ServiceGenericPrivateRequest extends SystemPrivateRequest<ServiceGenericPrivateRequest.ServiceGenericRequestParams> {
    /**
     * This payload is bound by Gson from the JSON keys amount, param, srvNum and merchantId; each
     * field stays null when its key is absent.
     */
    public static class ServiceGenericRequestParams extends PrivateParams {
        @Expose @SerializedName("amount") private String amount = null;
        @Expose @SerializedName("param") private String param = null;
        @Expose @SerializedName("srvNum") private String srvNum = null;
        @Expose @SerializedName("merchantId") private String merchantId = null;

        public String getAmount() {return amount;}
        public String getParam() {return param;}
        public String getSrvNum() {return srvNum;}
        public String getMerchantId() {return merchantId;}

        public void setAmount(String amount) {this.amount = amount;}
        public void setParam(String param) {this.param = param;}
        public void setSrvNum(String srvNum) {this.srvNum = srvNum;}
        public void setMerchantId(String merchantId) {this.merchantId = merchantId;}
    }

    @Override
    public boolean variablesFilled() {
        // A field counts as filled only when it is non-null and non-empty. The && chain stops at
        // the first null, so isEmpty() is never called on a null.
        return params.getAmount() != null && !params.getAmount().isEmpty() &&
                params.getParam() != null && !params.getParam().isEmpty() &&
                params.getSrvNum() != null && !params.getSrvNum().isEmpty() &&
                params.getMerchantId() != null && !params.getMerchantId().isEmpty();
    }

    @Override
    public String getEmptyVariablesName() {
        // The checks run in the same order as variablesFilled. For example, with amount "100" and
        // param "", the reply names "param" even if srvNum is also missing.
        if (params.getAmount() == null || params.getAmount().isEmpty()) {
            return "amount";
        }
        if (params.getParam() == null || params.getParam().isEmpty()) {
            return "param";
        }
        if (params.getSrvNum() == null || params.getSrvNum().isEmpty()) {
            return "srvNum";
        }
        if (params.getMerchantId() == null || params.getMerchantId().isEmpty()) {
            return "merchantId";
        }
        return "";
    }

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener cashboxListener) {
        // Every output starts as an empty string, so the failure path builds a response with the
        // same fields present but blank.
        String responseCode = "";
        String errorDescription = "";
        String amount = "";
        String agreement_num = "";
        String card_exp_date = "";
        String hst_fld63_sf_89 = "";
        String receipt = "";
        boolean error = false;

        if (isError() || !variablesFilled()) {
            responseCode = "1000";
            error = true;
            if (variablesFilled()) {
                errorDescription = "Неизвестная ошибка.";
            } else {
                errorDescription = "Поле: " + getEmptyVariablesName() + " не заполнено";
            }
        } else {
            // Only the amount comes from the request; the other four values are constant literals
            // that do not depend on the input.
            amount = this.getParams().getAmount();
            agreement_num = "12345";
            card_exp_date = "2020";
            hst_fld63_sf_89 = "Text-of-63-89-field";
            receipt = "Text-of-receipt";
        }

        // On success responseCode keeps its empty initial value, so only failures carry "1000".
        ServiceGenericPrivateResponse.ServiceGenericResponseParams requestParams = ServiceGenericPrivateResponse
                .ServiceGenericResponseParams
                .newBuilder()
                .setResponseCode(responseCode)
                .setAmount(amount)
                .setAgreementNum(agreement_num)
                .setCardExpiryDate(card_exp_date)
                .setHstFld63Sf89(hst_fld63_sf_89)
                .setReceipt(receipt)
                .build();
        PrivateResponse response = PrivateResponse.newBuilder()
                .setParams(requestParams)
                .setMethod(getMethod())
                .setStep(getStep())
                .setError(error)
                .setErrorDescription(errorDescription)
                .build();

        byte[] responseBytes = PrivateBytesUtil.getBytesFromPrivateResponse(response);

        return responseBytes;
    }
}
