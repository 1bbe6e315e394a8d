/*
 * Checked error whose message RemotePrivateRequest.getAmount copies into the request's error
 * description.
 */
package com.sdk.common.cashbox.privat;

public class IncorrectValueException extends Exception {
    public IncorrectValueException(String message) {
        super(message);
    }
}
