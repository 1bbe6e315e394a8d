/*
 * Chooses the onboarding implementation: OnboardingFull when AbstractLogic reports Tap2Phone,
 * otherwise PosOnboarding. Only PosOnboarding receives the canceller.
 */
package com.sdk.pos;

import android.app.Activity;

import com.torrovik.cardterminal.hal.onboarding.OnboardingFull;
import com.sdk.common.AbstractLogic;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.OnboardingException;
import com.sdk.common.rkl.onboarding.Canceller;
import com.sdk.common.rkl.onboarding.Onboarding;
import com.sdk.common.rkl.onboarding.PosOnboarding;
import com.sdk.common.rkl.onboarding.StatusUpdater;

public class OnboardingFactory {

    /**
     * Whichever is returned, the status updater passed in receives its progress events.
     */
    public static Onboarding getOnboarding(Activity activity, StatusUpdater statusUpdater, Canceller canceller) throws OnboardingException, NetworkException {
        return AbstractLogic.isTap2Phone() ? new OnboardingFull(activity, statusUpdater) : new PosOnboarding(activity, statusUpdater, canceller);
    }

}
