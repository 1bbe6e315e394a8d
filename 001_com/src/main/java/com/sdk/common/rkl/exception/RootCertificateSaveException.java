/*
 * Error fixed to OnboardingErrors.ROOT_CERT_NOT_SAVED by its only constructor, which takes no
 * arguments.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.cardterminal.hal.onboarding.OnboardingErrors;
import com.torrovik.common.BaseCodeException;

public class RootCertificateSaveException extends BaseCodeException {

    public RootCertificateSaveException() {
        super(OnboardingErrors.ROOT_CERT_NOT_SAVED);
    }
}
