/*
 * Two-way mapping between a protocol's own request and response types and the SDK's common Request
 * and Response.
 */
package com.sdk.common.cashbox;

import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.Response;

public interface AbstractConverter<T_REQ, T_RES> {
    T_RES convertResponse(Response response, T_REQ request);

    Request convertRequest(T_REQ request);
}
