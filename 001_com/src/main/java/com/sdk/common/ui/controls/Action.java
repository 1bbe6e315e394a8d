package com.sdk.common.ui.controls;

import com.sdk.common.ui.FormResult;

/**
 * Receives the result of a control: a pressed button, a chosen list item, a scanned code.
 */
public interface Action {
    void action(FormResult result);
}
