package com.torrovik.asap.protocol.request;

/**
 * Request without payload that only runs the host data exchange.
 */
public class ExchangeRequest extends Request {
}
