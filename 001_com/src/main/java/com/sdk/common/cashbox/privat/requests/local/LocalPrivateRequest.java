/*
 * Base for requests answered on this side. It reports false from isOneAtTime and returns an empty
 * byte array from handleRequest until a subclass overrides them.
 */
package com.sdk.common.cashbox.privat.requests.local;

import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;

public class LocalPrivateRequest<T_PARAMS extends PrivateParams> extends PrivateRequest<T_PARAMS> {

    public LocalPrivateRequest() {
    }

    @Override
    public boolean isOneAtTime() {
        return false;
    }

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener listener) {
        // The empty array is a non-null reply with no content.
        return new byte[0];
    }
}
