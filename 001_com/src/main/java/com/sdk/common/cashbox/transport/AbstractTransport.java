package com.sdk.common.cashbox.transport;

import com.sdk.common.cashbox.CashboxHandler;

/**
 * A transport runs on its own thread and passes each request it receives to the cashbox handler.
 */
public abstract class AbstractTransport<T_REQ, T_RES> implements Runnable {
    private CashboxHandler<T_REQ, T_RES> cashboxHandler;

    public CashboxHandler<T_REQ, T_RES> getCashboxHandler() {
        return cashboxHandler;
    }

    public void setCashboxHandler(CashboxHandler<T_REQ, T_RES> cashboxHandler) {
        this.cashboxHandler = cashboxHandler;
    }

    public abstract void stop();
}
