/*
 * Purchase variant with no changes: runs exactly the sale flow of PurchasePrivateRequest.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment.purchase;

public class ServicePbPperiodPrivateRequest extends PurchasePrivateRequest {
}
