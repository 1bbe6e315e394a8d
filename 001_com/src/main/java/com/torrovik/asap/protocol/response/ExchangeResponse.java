package com.torrovik.asap.protocol.response;

/**
 * Result type of an ExchangeRequest, which completes without a response body.
 */
public class ExchangeResponse extends Response {
    public ExchangeResponse() {
        super(0);
    }
}
