/*
 * Error fixed to OnboardingErrors.CAD_CERT_NOT_EXISTS; its only constructor takes no arguments, so
 * every instance reports that code.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.cardterminal.hal.onboarding.OnboardingErrors;
import com.torrovik.common.BaseCodeException;

public class CADCertificateNotExistsException extends BaseCodeException {

    public CADCertificateNotExistsException() {
        super(OnboardingErrors.CAD_CERT_NOT_EXISTS);
    }
}
