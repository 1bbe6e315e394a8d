/*
 * Onboarding error codes covering the CA service, PEM and JWS handling, key pairs, root, CAD and
 * terminal certificates, key agreement, and remote key loading. Each constant reports the
 * onboarding module, so code() gives a module-qualified string.
 */
package com.torrovik.cardterminal.hal.onboarding;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum OnboardingErrors implements ErrorCode {
    CA_SERVICE_NOT_INITED(1),
    VSN_NOT_FOUND(2),
    INVALID_PEM(3),
    JWS_GEN_FAIL(4),
    KEY_PAIR_NOT_EXISTS(5),
    PRIVATE_KEY_NOT_SAVED(6),
    PUBLIC_KEY_NOT_SAVED(7),
    SAVE_CERTS_FAIL(8),
    ROOT_CERT_NOT_EXISTS(9),
    ROOT_CERT_NOT_SAVED(10),
    ROOT_CERT_SIGNATURE(11),
    ROOT_CERT_EXPIRE(12),
    CAD_CERT_NOT_EXISTS(13),
    CAD_CERT_NOT_SAVED(14),
    CAD_CERT_SIGNATURE(15),
    CAD_CERT_EXPIRE(16),
    TERM_CERT_NOT_EXISTS(17),
    TERM_CERT_NOT_SAVED(18),
    TERM_CERT_SIGNATURE(19),
    TERM_CERT_EXPIRE(20),
    KA_FAIL_GEN_KEY_PAIR(21),
    KA_FAIL_LOAD_KEY_STORE(22),
    KA_FAIL_LOAD_CHAIN(23),
    KA_FAIL_CERT_ENCODE(24),
    RKL_FAIL_GEN_KEY_PAIR(25),
    RKL_FAIL_GEN_CSR(26),
    RKL_FAIL_LOAD_PUBLIC_KEY(27),
    RKL_FAIL_LOAD_PRIVATE_KEY(28),
    RKL_FAIL_ENCRYPT(29);

    private final int code;

    /**
     * Values run 1 to 29 with no gaps or repeats, so each constant's code string is distinct
     * within the module.
     */
    OnboardingErrors(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_ONBOARDING;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        // Computed as module value * 1000 + value; for example, RKL_FAIL_ENCRYPT (29) under a
        // module value of 7 would give "7029".
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
