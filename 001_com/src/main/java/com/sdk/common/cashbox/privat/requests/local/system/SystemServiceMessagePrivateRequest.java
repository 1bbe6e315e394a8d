/*
 * Handles system service messages keyed by a message type and answers with a string map of result
 * values. After validation, a switch on the requested type fills the map with mapped type values,
 * the terminal vendor and model, or the last status message code or its description. An interrupt
 * also records a timeout result in AbstractLogic and cancels the crypto device. The map is wrapped
 * in ServiceMessagePrivateResponse and encoded with the request's method and step.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CashboxService;
import com.sdk.common.LastStatMessageCode;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.SystemMsgType;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.ServiceMessagePrivateResponse;
import com.sdk.common.ui.FormResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SystemServiceMessagePrivateRequest extends SystemPrivateRequest<SystemServiceMessagePrivateRequest.SystemServiceMessageRequestParams>{
    public static final String SYSTEM_KEY = "SYSTEM_";
    public static final String PARAMS_KEY = "params";
    public static final String MSG_TYPE_KEY = "msgType";

    public static class SystemServiceMessageRequestParams extends PrivateParams {
        /**
         * Gson binds the JSON key "msgType" to a SystemMsgType value; the request fails validation
         * while this field is null.
         */
        @Expose @SerializedName("msgType") private SystemMsgType systemMsgType = null;
        public SystemMsgType getMshType() {return systemMsgType;}
        public void setMshType(SystemMsgType mshType) {this.systemMsgType = mshType;}
    }

    @Override
    public boolean variablesFilled() {
        return params.getMshType() != null;
    }

    @Override
    public String getEmptyVariablesName() {
        // Only one field is validated, so this name is returned unconditionally, even when the
        // field is filled.
        return MSG_TYPE_KEY;
    }

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener cashboxListener) {

        // This local map shadows the inherited params field inside this method, which is why the
        // request data is read through getParams() below.
        Map<String, String> params = new HashMap<>();
        String error_description = "";
        boolean error = false;

        if (isError() || !variablesFilled()) {
            error = true;
            if (variablesFilled()) {
                error_description = "Неизвестная ошибка.";
            } else {
                error_description = "Поле: " + getEmptyVariablesName() + " не заполнено";
            }
        } else {
            // A message type with no case here leaves the map empty but still produces a response
            // with the error flag false.
            switch (getParams().getMshType()) {
                case DEBUG:
                    // A DEBUG request is answered with the DEBUG_ON type value instead of being
                    // echoed; the literal key "msgType" is the same string as MSG_TYPE_KEY.
                    params.put("msgType", SystemMsgType.DEBUG_ON.getValue());
                    break;

                case IDENTIFY:
                    params.put(MSG_TYPE_KEY, SystemMsgType.IDENTIFY.getValue());
                    // IDENTIFY reads the vendor and model from the terminal singleton and adds
                    // result "true" alongside the echoed type.
                    params.put("vendor", AbstractTerminal.getInstance().getVendor());
                    params.put("result", "true");
                    params.put("model", AbstractTerminal.getInstance().getModel());
                    break;

                case INTERRUPT:
                    params.put(MSG_TYPE_KEY, SystemMsgType.INTERRUPT_TRANSMITTED.getValue());
                    // The user-timeout error code is stored as the logic's result first, and then
                    // the crypto device operation is cancelled; the reply reports
                    // INTERRUPT_TRANSMITTED.
                    AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_TIMEOUT.code()));
                    AbstractTerminal.getInstance().getCryptoDevice().cancel();
                    break;

                case DEVICE_BUSY:
                    params.put(MSG_TYPE_KEY, SystemMsgType.DEVICE_BUSY.getValue());
                    break;

                case GET_LAST_RESULT:
                    params.put(MSG_TYPE_KEY, SystemMsgType.GET_LAST_RESULT.getValue());
                    // The last result is always reported as "0", whatever the terminal state.
                    params.put("LastResult", "0");
                    break;

                case GET_LAST_STAT_MEG_CODE:
                    params.put(MSG_TYPE_KEY, SystemMsgType.GET_LAST_STAT_MEG_CODE.getValue());
                    // The integer value of the current status code is converted to its decimal
                    // string; for example, 3 becomes "3".
                    params.put("LastStatMsgCode", String.valueOf(LastStatMessageCode.getCurrentState().getValue()));
                    break;

                case GET_LAST_STAT_MEG_DESCRIPTION:
                    params.put(MSG_TYPE_KEY, SystemMsgType.GET_LAST_STAT_MEG_DESCRIPTION.getValue());

                    // requireNonNull throws NullPointerException when no description maps to the
                    // current code, so the exception leaves handleRequest and no response bytes
                    // are returned.
                    params.put("LastStatMsgDescription",
                            Objects.requireNonNull(LastStatMessageCode.MessageCode.stringFromIntValue(LastStatMessageCode.getCurrentState().getValue())));
                    break;
            }
        }



        ServiceMessagePrivateResponse.ServiceMessageResponseParams requestParams = ServiceMessagePrivateResponse.ServiceMessageResponseParams.newBuilder()
        .setParams(params).build();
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
