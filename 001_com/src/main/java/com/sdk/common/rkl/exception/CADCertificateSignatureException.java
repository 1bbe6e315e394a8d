/*
 * Error fixed to OnboardingErrors.CAD_CERT_SIGNATURE; the no-argument constructor is the only way
 * to build it.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.cardterminal.hal.onboarding.OnboardingErrors;
import com.torrovik.common.BaseCodeException;

public class CADCertificateSignatureException extends BaseCodeException {

    public CADCertificateSignatureException() {
        super(OnboardingErrors.CAD_CERT_SIGNATURE);
    }
}
