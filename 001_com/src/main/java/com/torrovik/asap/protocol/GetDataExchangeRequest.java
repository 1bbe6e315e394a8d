package com.torrovik.asap.protocol;

/**
 * GETDATAEXCHANGE body: carries no fields.
 */
public class GetDataExchangeRequest {
}
