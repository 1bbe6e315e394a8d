/*
 * Key store error codes, numbered 1 to 13 in declaration order, all belonging to MODULE_KEY_STORE.
 */
package com.sdk.common.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum KeyStoreErrors implements ErrorCode {
    INCORRECT_OS_VERSION(1),
    CANNOT_INIT_KEYSTORE(2),
    CANNOT_GENERATE_MASTER_KEY(3),
    CANNOT_GET_MASTER_KEY(4),
    CANNOT_CREATE_CIPHER_FOR_MASTER_KEY(5),
    CANNOT_INIT_CIPHER_FOR_MASTER_KEY(6),
    CANNOT_GET_KEYSTORE_ENCRYPTER_KEY(7),
    CANNOT_CREATE_CIPHER_FOR_KEYSTORE_ENCRYPTER_KEY(8),
    CANNOT_INIT_CIPHER_FOR_KEYSTORE_ENCRYPTER_KEY(9),
    CANNOT_READ_ENCRYPTION_KEY(10),
    CANNOT_WRITE_ENCRYPTION_KEY(11),
    CANNOT_ENCRYPT(12),
    CANNOT_DECRYPT(13);

    private final int code;

    KeyStoreErrors(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_KEY_STORE;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        // The full code is the module value times 1000 plus the local number. For example, if the
        // module value were 5, CANNOT_ENCRYPT (12) would give "5012". Local numbers stay below
        // 1000, so codes of different modules never overlap.
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
