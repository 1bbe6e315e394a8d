/*
 * Error fixed to OnboardingErrors.ROOT_CERT_NOT_EXISTS; its single no-argument constructor gives
 * every instance that code.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.cardterminal.hal.onboarding.OnboardingErrors;
import com.torrovik.common.BaseCodeException;

public class RootCertificateNotExistsException extends BaseCodeException {

    public RootCertificateNotExistsException() {
        super(OnboardingErrors.ROOT_CERT_NOT_EXISTS);
    }
}
