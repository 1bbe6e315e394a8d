package com.sdk.common.ui.controls;

/**
 * A control that reports the user's action through an Action.
 */
public interface Actionable {
    void setAction(Action action);
}
