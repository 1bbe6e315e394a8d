/*
 * Answer params of a bank card read: a hash and three track strings, filled through an inner
 * builder bound to one params object. Unlike the ping and print answers, the outer type extends
 * PrivateResponse directly.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

public class ReadCardBankPrivateResponse extends PrivateResponse<ReadCardBankPrivateResponse.ReadCardBankResponseParams> {

    public static class ReadCardBankResponseParams extends PrivateParams {
        /**
         * Every field starts as an empty string, so tracks that the builder never sets are still
         * written as empty.
         */
        @Expose @SerializedName("hash") private String hash = "";
        @Expose @SerializedName("track1") private String track1 = "";
        @Expose @SerializedName("track2") private String track2 = "";
        @Expose @SerializedName("track3") private String track3 = "";

        public static ReadCardBankResponseParamsBuilder newBuilder() {
            // Creates a new params object per call; builder setters keep changing it after build
            // because build returns that object itself.
            return new ReadCardBankResponseParams().new ReadCardBankResponseParamsBuilder();
        }

        public class ReadCardBankResponseParamsBuilder {
            public ReadCardBankResponseParamsBuilder setHash(String hash) {
                ReadCardBankResponseParams.this.hash = hash;
                return this;
            }

            public ReadCardBankResponseParamsBuilder setTrack1(String track1) {
                ReadCardBankResponseParams.this.track1 = track1;
                return this;
            }

            public ReadCardBankResponseParamsBuilder setTrack2(String track2) {
                ReadCardBankResponseParams.this.track2 = track2;
                return this;
            }

            public ReadCardBankResponseParamsBuilder setTrack3(String track3) {
                ReadCardBankResponseParams.this.track3 = track3;
                return this;
            }

            public ReadCardBankResponseParams build() {return ReadCardBankResponseParams.this;}
        }
    }
}
