/*
 * Answer params of an HTML print, holding only a response code filled through an inner builder.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

public class PrintHTMLPrivateResponse extends SystemPrivateResponse<PrintHTMLPrivateResponse.PrintHTMLResponseParams> {

    public static class PrintHTMLResponseParams extends PrivateParams {
        /**
         * Defaults to an empty string, so it is written even when never set.
         */
        @Expose @SerializedName("responseCode") private String responseCode = "";

        public static PrintHTMLResponseParamsBuilder newBuilder() {
            // Each call creates a fresh params object; build returns that same object, not a copy.
            return new PrintHTMLResponseParams().new PrintHTMLResponseParamsBuilder();
        }

        public class PrintHTMLResponseParamsBuilder {
            public PrintHTMLResponseParamsBuilder setResponseCode(String responseCode) {
                PrintHTMLResponseParams.this.responseCode = responseCode;
                return this;
            }

            public PrintHTMLResponseParams build() {return PrintHTMLResponseParams.this;}
        }
    }
}
