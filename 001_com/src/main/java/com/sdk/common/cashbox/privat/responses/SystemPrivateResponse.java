package com.sdk.common.cashbox.privat.responses;

import com.sdk.common.cashbox.privat.PrivateParams;

/**
 * Answer to a request that the terminal handles itself, without the ECR logic.
 */
public class SystemPrivateResponse<T_PARAMS extends PrivateParams> extends PrivateResponse<T_PARAMS> {

    public SystemPrivateResponse() {
    }

    @SuppressWarnings("unchecked")
    public SystemPrivateResponse(PrivateResponse object) {
        super(object);
    }
}
