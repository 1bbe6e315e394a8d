package com.sdk.common.cashbox.privat;

/**
 * Base of the "params" object of requests and responses.
 */
public class PrivateParams {
}
