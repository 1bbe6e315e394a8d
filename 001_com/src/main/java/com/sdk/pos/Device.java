package com.sdk.pos;

/**
 * The terminals the SDK runs on. TAP2PHONE is a phone (NFC and the Android keystore).
 */
public enum Device {
    T1,
    P2000L,
    SUNMI_P2,
    TAP2PHONE
}
