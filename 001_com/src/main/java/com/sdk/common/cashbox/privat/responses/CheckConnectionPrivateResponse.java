/*
 * Typed response for a connection check: the constructor wraps an already parsed generic private
 * response, and the nested params class carries two strings that Gson reads and writes under the
 * names code and responseCode.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

import lombok.Builder;
import lombok.Getter;

public class CheckConnectionPrivateResponse extends SystemPrivateResponse<CheckConnectionPrivateResponse.CheckConnectionResponseParams> {

    public CheckConnectionPrivateResponse() {
    }
    
    public CheckConnectionPrivateResponse(PrivateResponse<PrivateParams> object) {
        super(object);
    }

    @Getter
    @Builder
    public static class CheckConnectionResponseParams extends PrivateParams{

        @Expose
        @SerializedName("code")
        @Builder.Default
        String code="";

        @Expose
        @SerializedName("responseCode")
        @Builder.Default
        String responseCode="";

    }

}
