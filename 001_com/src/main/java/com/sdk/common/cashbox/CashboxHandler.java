package com.sdk.common.cashbox;

/**
 * Handles one request that a transport received and returns the answer to send back, or null.
 */
public interface CashboxHandler<T_REQ, T_RES> {
    T_RES requestHandler(T_REQ request);
}
