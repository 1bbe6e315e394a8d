/*
 * Onboarding error that carries an ErrorCode, with an optional message passed unchanged to
 * BaseCodeException.
 */
package com.sdk.common.rkl;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class OnboardingException extends BaseCodeException {

    public OnboardingException(ErrorCode code) {
        super(code);
    }

    public OnboardingException(ErrorCode code, String message) {
        super(code, message);
    }
}
