package com.sdk.common.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of a list that the server sends in an ECR result (merchants, masks).
 */
public class IdValueData {

    @Expose
    @SerializedName(value = "ID")
    private String id;

    @Expose
    @SerializedName(value = "VALUE")
    private String value;
}
