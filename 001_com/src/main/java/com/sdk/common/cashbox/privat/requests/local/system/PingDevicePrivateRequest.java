/*
 * Answers a device ping with a fixed result that is encoded into response bytes. A valid request
 * gets code "00" and response code "0000". A request that fails isError() or has an empty field
 * gets an empty code, response code "1000", the error flag and a description. Method and step are
 * echoed from the request.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.responses.PingDevicePrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;

public class PingDevicePrivateRequest extends SystemPrivateRequest<PrivateParams> {
    @Override
    public byte[] handleRequest(CashboxService.CashboxListener cashboxListener) {

        String error_description = "";
        String code = "";
        String responseCode;
        boolean error = false;

        // Example: filled fields but isError() true gives "1000" with the unknown-error text,
        // while an unfilled field gives "1000" with that field's name in the description.
        if (isError() || !variablesFilled()) {
            error = true;
            responseCode = "1000";
            if (variablesFilled()) {
                error_description = "Неизвестная ошибка.";
            } else {
                error_description = "Поле: " + getEmptyVariablesName() + " не заполнено";
            }
        } else {
            code = "00";
            responseCode = "0000";
        }
        PingDevicePrivateResponse.PingDeviceResponseParams requestParams = PingDevicePrivateResponse
                .PingDeviceResponseParams
                .newBuilder()
                .setCode(code)
                .setResponseCode(responseCode).build();

        PrivateResponse response = PrivateResponse.newBuilder()
                .setParams(requestParams)
                .setMethod(getMethod())
                .setStep(getStep())
                .setError(error)
                .setErrorDescription(error_description)
                .build();

        byte[] responseBytes = PrivateBytesUtil.getBytesFromPrivateResponse(response);

        return responseBytes;
    }
}
