/*
 * Error fixed to OnboardingErrors.ROOT_CERT_SIGNATURE by its only constructor, which takes no
 * arguments.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.cardterminal.hal.onboarding.OnboardingErrors;
import com.torrovik.common.BaseCodeException;

public class RootCertificateSignatureException extends BaseCodeException {

    public RootCertificateSignatureException() {
        super(OnboardingErrors.ROOT_CERT_SIGNATURE);
    }
}
