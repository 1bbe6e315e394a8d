package com.sdk.common.cashbox.privat.requests.remote;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

import lombok.Getter;

/**
 * Params of the operations run through the ECR logic; each operation reads the ones it needs.
 */
@Getter
public class RemoteRequestParams extends PrivateParams {
    @Expose @SerializedName("amount") private String amount = null;
    @Expose @SerializedName("merchantId") private String merchantId = null;
    @Expose @SerializedName("rrn") private String rrn = null;
    @Expose @SerializedName("invoiceNumber") private String invoiceNumber = null;
}
