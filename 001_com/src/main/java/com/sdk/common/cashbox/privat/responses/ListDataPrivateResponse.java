/*
 * Params of list answers, built with Lombok's builder; fields left unset stay null.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.entities.IdValueData;

import java.util.List;

import lombok.Builder;

/**
 * Answer with a list from the ECR logic (merchants, masks, copy of the reconciliation).
 */
public class ListDataPrivateResponse extends PrivateResponse<ListDataPrivateResponse.ListDataResponseParams> {

    @Builder
    public static class ListDataResponseParams extends PrivateParams {
        @Expose @SerializedName("responseCode") String responseCode;
        /**
         * Filled only by the service message answer; the reconciliation copy leaves it null.
         */
        @Expose @SerializedName("msgType") String msgType;
        @Expose @SerializedName("data") List<IdValueData> data;
    }
}
