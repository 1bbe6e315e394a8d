package com.sdk.common.cashbox.privat.requests.remote;

import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.IncorrectValueException;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.requests.local.logic.LogicPrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.Request;

/**
 * A request that runs an operation through the ECR logic and the server. A request flagged as
 * failed or with a missing or wrong amount is answered with the error and does not reach the logic.
 */
public abstract class RemotePrivateRequest<T_PARAMS extends PrivateParams> extends LogicPrivateRequest<T_PARAMS> {

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener listener) {
        // A request flagged as failed is answered with the error without building the logic's
        // request again.
        Request request = isError() ? null : getAriaRequest(this);
        PrivateResponse response;
        if (request == null || request.isError()) {
            response = PrivateResponse.newBuilder()
                    .setMethod(getMethod())
                    .setStep(getStep())
                    .setError(true)
                    .setErrorDescription(request == null ? "Неизвестная ошибка." : request.getErrorDescription())
                    .build();
        } else {
            response = getResponse(listener.execute(request), this);
        }
        return PrivateBytesUtil.getBytesFromPrivateResponse(response);
    }

    /**
     * The amount in minor units, or null with the error set on the request when it can't be read.
     */
    protected Long getAmount(Request request, String strAmount) {
        try {
            return getAmount(strAmount);
        } catch (IncorrectValueException e) {
            request.setError(true);
            request.setErrorDescription(e.getMessage());
            return null;
        }
    }

    protected String getResponseCode(com.sdk.common.cashbox.response.Response ariaResponse) {
        return ariaResponse.isSuccess() ? SUCCESS_RESPONSE : GENERAL_ERROR;
    }

    /**
     * Answer from the logic's result: error and description follow its success.
     */
    protected PrivateResponse getResponse(com.sdk.common.cashbox.response.Response ariaResponse, PrivateParams params) {
        return PrivateResponse.newBuilder()
                .setParams(params)
                .setMethod(getMethod())
                .setStep(getStep())
                .setError(!ariaResponse.isSuccess())
                .setErrorDescription(ariaResponse.isSuccess() ? "" : ariaResponse.getErrorMessage())
                .build();
    }
}
