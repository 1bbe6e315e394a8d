/*
 * Error fixed to OnboardingErrors.TERM_CERT_NOT_SAVED by its single no-argument constructor,
 * giving each instance that code.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.cardterminal.hal.onboarding.OnboardingErrors;
import com.torrovik.common.BaseCodeException;

public class TerminalCertificateSaveException extends BaseCodeException {

    public TerminalCertificateSaveException() {
        super(OnboardingErrors.TERM_CERT_NOT_SAVED);
    }
}
