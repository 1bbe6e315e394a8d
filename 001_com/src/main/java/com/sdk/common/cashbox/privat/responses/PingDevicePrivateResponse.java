/*
 * Answer params of a device ping, holding a code and a response code; an inner builder writes
 * straight into one params instance.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

public class PingDevicePrivateResponse extends SystemPrivateResponse<PingDevicePrivateResponse.PingDeviceResponseParams> {

    public static class PingDeviceResponseParams extends PrivateParams {
        /**
         * Both fields start as empty strings, so a field the builder never sets is still written
         * as empty.
         */
        @Expose @SerializedName("code") private String code = "";
        @Expose @SerializedName("responseCode") private String responseCode = "";

        public static PingDeviceResponseParamsBuilder newBuilder() {
            // Creates a new params object per call; build hands back that object itself rather
            // than a copy.
            return new PingDeviceResponseParams().new PingDeviceResponseParamsBuilder();
        }

        public class PingDeviceResponseParamsBuilder {
            public PingDeviceResponseParamsBuilder setCode(String code) {
                PingDeviceResponseParams.this.code = code;
                return this;
            }

            public PingDeviceResponseParamsBuilder setResponseCode(String responseCode) {
                PingDeviceResponseParams.this.responseCode = responseCode;
                return this;
            }

            public PingDeviceResponseParams build() {return PingDeviceResponseParams.this;}
        }
    }
}
