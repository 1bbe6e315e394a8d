/*
 * Replies to a terminal-info request with the terminal's firmware string as the version.
 * Validation follows the same pattern as the other system requests: a failure from isError() or an
 * unfilled field sets the error flag and description, and the version stays empty. Unlike the
 * connection and ping replies, this reply carries no code or response code.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.responses.GetTerminalInfoPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;

public class GetTerminalInfoPrivateRequest extends SystemPrivateRequest<PrivateParams> {
    @Override
    public byte[] handleRequest(CashboxService.CashboxListener cashboxListener) {

        String error_description = "";
        String version = "";
        boolean error = false;

        // When the fields are filled, the generic unknown-error text is used; otherwise the
        // description names the empty field returned by getEmptyVariablesName().
        if (isError() || !variablesFilled()) {
            error = true;
            if (variablesFilled()) {
                error_description = "Неизвестная ошибка.";
            } else {
                error_description = "Поле: " + getEmptyVariablesName() + " не заполнено";
            }
        } else {
            // The firmware is read from the terminal singleton only on the success path, so a
            // rejected request never touches the hardware layer.
            version = AbstractTerminal.getInstance().getFirmware();
        }

        GetTerminalInfoPrivateResponse.GetTerminalInfoResponseParams requestParams = GetTerminalInfoPrivateResponse
                .GetTerminalInfoResponseParams
                .newBuilder()
                .setVersion(version)
                .build();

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
