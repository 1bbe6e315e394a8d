/*
 * Lists software-upgrade install outcomes as error codes in the upgrade module, and lookup turns a
 * numeric value back into a state.
 */
package com.torrovik.cardterminal.hal;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum InstallPackageState implements ErrorCode {
    /**
     * The installer's results map to 100 minus their code: SUCCESS (0) is 100, FAILED (-100) is 200
     * and FAILED_INVALID_APK (-101) is 201.
     */
    SUCCESS(100),
    FAILED(200),
    FAILED_INVALID_APK(201),
    FAILED_PERMISSION_FAILED(202),
    FAILED_NO_SPACE(203),
    FAILED_SIGNATURE_FAILED(204),
    FAILED_VERSION_DOWNGRADE(207),
    INSTALL_NOT_STARTED(208);

    private final int code;

    InstallPackageState(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_UPGRADE_SW;
    }

    @Override
    public int getValue() {
        return code;
    }

    /**
     * Linear search over all constants; a value with no constant, such as 205, gives null.
     */
    static InstallPackageState lookup(int code) {
        for (InstallPackageState err : values()) {
            if (err.getValue() == code) return err;
        }
        return null;
    }

    @Override
    public String code() {
        // Module value times 1000 plus the state value: with a module value of 7, FAILED becomes
        // "7200".
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
