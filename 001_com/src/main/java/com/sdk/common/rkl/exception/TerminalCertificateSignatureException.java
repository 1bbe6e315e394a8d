/*
 * Carries the fixed OnboardingErrors.TERM_CERT_SIGNATURE code into BaseCodeException; the
 * no-argument constructor is its only member.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.cardterminal.hal.onboarding.OnboardingErrors;
import com.torrovik.common.BaseCodeException;

public class TerminalCertificateSignatureException extends BaseCodeException {

    public TerminalCertificateSignatureException() {
        super(OnboardingErrors.TERM_CERT_SIGNATURE);
    }
}
