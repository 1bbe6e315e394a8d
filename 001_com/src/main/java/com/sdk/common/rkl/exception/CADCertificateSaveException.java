/*
 * Error fixed to OnboardingErrors.CAD_CERT_NOT_SAVED by its single no-argument constructor, so
 * each instance carries that code.
 */
package com.sdk.common.rkl.exception;

import com.torrovik.cardterminal.hal.onboarding.OnboardingErrors;
import com.torrovik.common.BaseCodeException;

public class CADCertificateSaveException extends BaseCodeException {

    public CADCertificateSaveException() {
        super(OnboardingErrors.CAD_CERT_NOT_SAVED);
    }
}
