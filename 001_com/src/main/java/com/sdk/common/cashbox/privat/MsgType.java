/*
 * Holds the two msgType strings that PrivateDeserializer treats as non-system ServiceMessage
 * requests. SerializedName makes Gson read and write each constant as its stored string, and
 * fromStringValue returns null when nothing matches.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.annotations.SerializedName;

public enum MsgType {
    @SerializedName("getMerchantList")
    GET_MERCHANT_LIST("getMerchantList"),
    @SerializedName("getMaskList")
    GET_MASK_LIST("getMaskList");

    private final String value;

    MsgType(String value) { this.value = value; }

    public String getValue() { return value; };

    public static MsgType fromStringValue(String value) {
        for (MsgType my : values()) {
            if (my.value.equals(value)) {
                return my;
            }
        }
        return null;
    }
}
