/*
 * Answers a connection check with a fixed success or failure result, encoded as response bytes.
 * The check passes when the base class reports no error and every required field is filled. On a
 * pass it sends code "00" and response code "0000". On a fail it sends an empty code, response
 * code "1000" and a text description. Method and step are copied from the request so the reply can
 * be matched to it.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.responses.CheckConnectionPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;

public class CheckConnectionPrivateRequest extends SystemPrivateRequest<PrivateParams> {
    @Override
    public byte[] handleRequest(CashboxService.CashboxListener cashboxListener) {

        String error_description = "";
        String code = "";
        String responseCode;
        boolean error = false;

        // If the fields are filled, the failure can only come from isError(), so the generic
        // unknown-error text is used; otherwise the reply names the first empty field.
        if (isError() || !variablesFilled()) {
            responseCode = "1000";
            error = true;
            if (variablesFilled()) {
                error_description = "Неизвестная ошибка.";
            } else {
                error_description = "Поле: " + getEmptyVariablesName() + " не заполнено";
            }
        } else {
            code = "00";
            responseCode = "0000";
        }

        CheckConnectionPrivateResponse.CheckConnectionResponseParams requestParams = CheckConnectionPrivateResponse.CheckConnectionResponseParams.builder()
        .code(code).responseCode(responseCode).build();

        PrivateResponse response = PrivateResponse.newBuilder()
                .setParams(requestParams)
                .setError(error)
                .setErrorDescription(error_description)
                .setMethod(getMethod())
                .setStep(getStep())
                .build();

        byte[] responseBytes = PrivateBytesUtil.getBytesFromPrivateResponse(response);

        return responseBytes;
    }
}
