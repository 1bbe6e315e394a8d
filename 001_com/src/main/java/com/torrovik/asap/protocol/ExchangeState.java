package com.torrovik.asap.protocol;

/**
 * Protocol step of a message, written in the head.
 */
public enum ExchangeState {
    INIT,
    AUTH,
    XCHG,
    GETDATAEXCHANGE,
    SETDATAEXCHANGE
}
