package com.sdk.common.rkl.onboarding;

import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.OnboardingException;

/**
 * An onboarding flow: check() verifies what is stored, loadCertificates() gets new keys and
 * certificates from the certification authority.
 */
public interface Onboarding {
    void check() throws OnboardingException;

    void loadCertificates() throws OnboardingException, NetworkException;
}
