/*
 * Answer params that carry the terminal version, filled through an inner builder bound to one
 * params instance.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

public class GetTerminalInfoPrivateResponse extends SystemPrivateResponse<GetTerminalInfoPrivateResponse.GetTerminalInfoResponseParams> {

    public static class GetTerminalInfoResponseParams extends PrivateParams {
        /**
         * Starts as an empty string, so an unset version is still written rather than left out.
         */
        @Expose @SerializedName("version") private String version = "";

        public static GetTerminalInfoResponseParamsBuilder newBuilder() {
            // Each call makes a new params object; build returns that same object, so setters
            // called afterwards still change it.
            return new GetTerminalInfoResponseParams().new GetTerminalInfoResponseParamsBuilder();
        }

        public class GetTerminalInfoResponseParamsBuilder {
            public GetTerminalInfoResponseParamsBuilder setVersion(String version) {
                GetTerminalInfoResponseParams.this.version = version;
                return this;
            }

            public GetTerminalInfoResponseParams build() {return GetTerminalInfoResponseParams.this;}
        }
    }
}
