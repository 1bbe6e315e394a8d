/*
 * Holds a private response whose params carry a service's result fields: response code, amount,
 * agreement number, card expiry date, a field named hst_fld63_sf_89, and receipt. Gson reads and
 * writes these fields through their serialized names. Code that builds a response by hand uses
 * newBuilder instead, whose setters write straight into one params object.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

public class ServiceGenericPrivateResponse extends SystemPrivateResponse<ServiceGenericPrivateResponse.ServiceGenericResponseParams> {

    public static class ServiceGenericResponseParams extends PrivateParams {
        /**
         * Every field starts as an empty string, so a field that is never set reads as "" rather
         * than null. A setter given null still stores null.
         */
        @Expose @SerializedName("responseCode") private String responseCode = "";
        @Expose @SerializedName("amount") private String amount = "";
        @Expose @SerializedName("agreement_num") private String agreementNum = "";
        @Expose @SerializedName("card_exp_date") private String cardExpiryDate = "";
        @Expose @SerializedName("hst_fld63_sf_89") private String hstFld63Sf89 = "";
        @Expose @SerializedName("receipt") private String receipt = "";

        /**
         * Creates a new params object and returns a builder bound to it, so each call starts from
         * all-empty fields.
         */
        public static ServiceGenericResponseParamsBuilder newBuilder() {
            return new ServiceGenericResponseParams().new ServiceGenericResponseParamsBuilder();
        }

        /**
         * This is a non-static inner class, so each setter writes the enclosing object's field
         * through ServiceGenericResponseParams.this and returns the builder for chaining.
         */
        public class ServiceGenericResponseParamsBuilder {
            public ServiceGenericResponseParamsBuilder setResponseCode(String responseCode) {
                ServiceGenericResponseParams.this.responseCode = responseCode;
                return this;
            }

            public ServiceGenericResponseParamsBuilder setAmount(String amount) {
                ServiceGenericResponseParams.this.amount = amount;
                return this;
            }

            public ServiceGenericResponseParamsBuilder setAgreementNum(String agreementNum) {
                ServiceGenericResponseParams.this.agreementNum = agreementNum;
                return this;
            }

            public ServiceGenericResponseParamsBuilder setCardExpiryDate(String cardExpiryDate) {
                ServiceGenericResponseParams.this.cardExpiryDate = cardExpiryDate;
                return this;
            }

            public ServiceGenericResponseParamsBuilder setHstFld63Sf89(String hstFld63Sf89) {
                ServiceGenericResponseParams.this.hstFld63Sf89 = hstFld63Sf89;
                return this;
            }

            public ServiceGenericResponseParamsBuilder setReceipt(String receipt) {
                ServiceGenericResponseParams.this.receipt = receipt;
                return this;
            }

            /**
             * Returns the bound object itself rather than a copy, so setters called on the builder
             * after build still change the returned params.
             */
            public ServiceGenericResponseParams build() {return ServiceGenericResponseParams.this;}
        }
    }
}
