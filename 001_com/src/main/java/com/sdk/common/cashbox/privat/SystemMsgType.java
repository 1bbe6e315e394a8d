/*
 * Names the system message types, keeping for each the exact string that Gson uses and that
 * fromIntValue matches. PrivateRequest.getBusyResponse sends DEVICE_BUSY under the "msgType" key.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.annotations.SerializedName;

public enum SystemMsgType {

    @SerializedName("deviceBusy")
    DEVICE_BUSY("deviceBusy"),

    @SerializedName("interrupt")
    INTERRUPT("interrupt"),

    @SerializedName("interruptTransmitted")
    INTERRUPT_TRANSMITTED("interruptTransmitted"),

    @SerializedName("debug")
    DEBUG("debug"),

    @SerializedName("debugOn")
    DEBUG_ON("debugOn"),

    /**
     * The upper-case "OFF" is part of the value, and matching is case-sensitive, so "debugOff"
     * does not resolve to this constant.
     */
    @SerializedName("debugOFF")
    DEBUG_OFF("debugOFF"),

    @SerializedName("getLastResult")
    GET_LAST_RESULT("getLastResult"),

    @SerializedName("getLastStatMsgCode")
    GET_LAST_STAT_MEG_CODE("getLastStatMsgCode"),

    @SerializedName("getLastStatMsgDescription")
    GET_LAST_STAT_MEG_DESCRIPTION("getLastStatMsgDescription"),

    @SerializedName("identify")
    IDENTIFY("identify");

    private final String value;

    SystemMsgType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Takes a String, not a number, and returns the constant whose value equals it exactly, or
     * null when none does.
     */
    public static SystemMsgType fromIntValue(String value) {
        for (SystemMsgType my : SystemMsgType.values()) {
            if(my.value.equals(value))
                return my;
        }

        return null;
    }
}
