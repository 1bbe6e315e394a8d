package com.sdk.common.rkl.onboarding;

/**
 * Asked between onboarding stages whether the caller has cancelled the run.
 */
public interface Canceller {
    boolean cancelled();
}
