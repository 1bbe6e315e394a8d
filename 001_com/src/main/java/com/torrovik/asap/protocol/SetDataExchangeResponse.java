package com.torrovik.asap.protocol;

/**
 * SETDATAEXCHANGE answer: carries no fields.
 */
public class SetDataExchangeResponse {
}
