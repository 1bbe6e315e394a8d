package com.torrovik.cardterminal.hal.exception.cryptodevice;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

/**
 * Crypto device error codes for unloaded keys, MAC and KCV failures, encryption failures and PIN
 * pad problems, qualified by the crypto device module.
 */
public enum CryptoDeviceErrors implements ErrorCode {
    NOT_LOADED_MMAC(1),
    NOT_LOADED_MPIN(2),
    NOT_LOADED_SMAC(3),
    NOT_LOADED_SPIN(4),
    NOT_LOADED_DK(5),
    NOT_LOADED_LOG_KEY(6),
    NOT_LOADED_TEMP_KEY(7),
    NOT_LOADED_SYMMETRIC_KEY(8),
    NOT_CALC_MAC(9),
    NOT_CALC_KCV_KLK(10),
    CANNOT_ENCRYPT_DATA(11),
    CANNOT_DECRYPT_DATA(12),
    CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA(13),
    CANT_OPEN_PIN_PAD(14),
    INPUT_ONLINE_PIN(15);

    private final int code;

    CryptoDeviceErrors(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_CRYPTO_DEVICE;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        // Result is module value * 1000 + value, so CANT_OPEN_PIN_PAD (14) under a module value of
        // 5 would read "5014".
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
