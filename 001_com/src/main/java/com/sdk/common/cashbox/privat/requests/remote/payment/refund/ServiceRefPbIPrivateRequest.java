/*
 * Refund variant that inherits RefundPrivateRequest's whole flow without overriding anything.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment.refund;

public class ServiceRefPbIPrivateRequest extends RefundPrivateRequest {
}
