/*
 * Base for cashbox implementations: each subclass reports its ECR protocol, and the listener and
 * handler passed to the setters are kept in protected fields that subclasses read directly.
 */
package com.sdk.common.cashbox;

import com.sdk.common.CashboxService;
import com.sdk.common.CashboxSettings;

public abstract class AbstractCashbox {
    /**
     * Stays null until setCashboxListener is called, because no constructor here sets it.
     */
    protected CashboxService.CashboxListener cashboxListener;
    protected CashboxHandler cashboxHandler;

    /**
     * Get the ECR protocol of this cashbox
     */
    public abstract CashboxSettings.ECRSettings.Protocol getProtocol();

    public void setCashboxListener(CashboxService.CashboxListener cashboxListener) {
        this.cashboxListener = cashboxListener;
    }

    public CashboxHandler getCashboxHandler() {
        return cashboxHandler;
    }

    public void setCashboxHandler(CashboxHandler cashboxHandler) {
        this.cashboxHandler = cashboxHandler;
    }
}
