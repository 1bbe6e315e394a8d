/*
 * Error fixed to OnboardingErrors.TERM_CERT_NOT_EXISTS; its only constructor takes no arguments,
 * so every instance reports that code.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.cardterminal.hal.onboarding.OnboardingErrors;
import com.torrovik.common.BaseCodeException;

public class TerminalCertificateNotExistsException extends BaseCodeException {

    public TerminalCertificateNotExistsException() {
        super(OnboardingErrors.TERM_CERT_NOT_EXISTS);
    }
}
