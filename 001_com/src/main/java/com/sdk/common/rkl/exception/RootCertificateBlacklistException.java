/*
 * Error fixed to RKLErrors.ERROR_VERIFY_CERT, not to an OnboardingErrors code like the other
 * root-certificate errors.
 */
package com.sdk.common.rkl.exception;

import com.sdk.common.rkl.RKLErrors;
import com.torrovik.common.BaseCodeException;

public class RootCertificateBlacklistException extends BaseCodeException {

    public RootCertificateBlacklistException() {
        super(RKLErrors.ERROR_VERIFY_CERT);
    }
}
