package com.torrovik.common;

/**
 * Module part of an error code: ErrorCode.code() gives module value * 1000 + error value.
 * MODULE_COMMON is 0, so a common error's code() equals its bare value.
 */
public enum ErrorModules {
    MODULE_COMMON(0),
    MODULE_CRYPTO_DEVICE(1),
    MODULE_CARD_READER(2),
    MODULE_NETWORK(3),
    MODULE_PRINTER(4),
    MODULE_UPGRADE_SW(5),
    MODULE_KEY_STORE(6),
    MODULE_CURL_ARIA(7),
    MODULE_CURL_CA(8),
    MODULE_RKL(9),
    MODULE_ONBOARDING(10),
    MODULE_CAD(11),
    MODULE_SERIAL(12),
    MODULE_COMMAND_READ_CARD(13),
    MODULE_COMMAND_LOAD_KLK(14),
    MODULE_COMMAND_SEND_CERT(15),
    MODULE_COMMAND_ENCRYPT(16),
    MODULE_COMMAND_DECRYPT(17),
    MODULE_COMMAND_CHECK_BIN_RANGE(18),
    MODULE_CHECK_STOP_LIST(19),
    MODULE_UPDATE_STOP_LISTS(20),
    MODULE_COMMAND_LOG_SEARCH(21),
    MODULE_COMMAND_ECR_RESULT(22),
    MODULE_SCAN_CODE(23);

    private final int value;

    ErrorModules(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
