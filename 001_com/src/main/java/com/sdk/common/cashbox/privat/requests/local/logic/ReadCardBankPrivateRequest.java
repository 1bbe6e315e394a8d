/*
 * Handles a bank card read. It builds a ReadCardBankRequest with a fixed list of local commands
 * and runs it through the listener. The result's hash and tracks go into a
 * ReadCardBankPrivateResponse, and the reply carries this request's method and step. If the built
 * request reports an error, the listener is never called and an error reply is sent instead.
 */
package com.sdk.common.cashbox.privat.requests.local.logic;

import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.ReadCardBankPrivateResponse;
import com.sdk.common.cashbox.requests.ReadCardBankRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.ReadCardBankResponse;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

import java.util.ArrayList;
import java.util.List;

public class ReadCardBankPrivateRequest extends LogicPrivateRequest<PrivateParams> {

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener listener) {
        // getAriaRequest ignores its argument here, so the request built is the same every time.
        Request request = getAriaRequest(this);
        // The error reply has no params, only the request's error description, along with method
        // and step.
        if(request.isError()) {
            PrivateResponse privateResponse = PrivateResponse.newBuilder()
                    .setMethod(getMethod())
                    .setStep(getStep())
                    .setError(true)
                    .setErrorDescription(request.getErrorDescription())
                    .build();

            return PrivateBytesUtil.getBytesFromPrivateResponse(privateResponse);
        } else {
            // listener.execute runs the request. Its Response is handed to getResponse together
            // with this object, which supplies the method and step to echo.
            PrivateResponse response = getResponse(listener.execute(request), this);

            return PrivateBytesUtil.getBytesFromPrivateResponse(response);
        }
    }

    @Override
    protected Request getAriaRequest(PrivateRequest request) {
        // The builder receives these two commands in this order, LOCAL_READ_CARD first and
        // ECR_RESULT second.
        List<String> commandsOfLocalLogic = new ArrayList<>();
        commandsOfLocalLogic.add("LOCAL_READ_CARD");
        commandsOfLocalLogic.add("ECR_RESULT");

        ReadCardBankRequest readCardBankRequest = ReadCardBankRequest.builder()
                .commandsOfLocalLogic(commandsOfLocalLogic)
                .build();

        return readCardBankRequest;
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest privateRequest) {
        // The cast assumes the listener returns a ReadCardBankResponse for this request. Any other
        // type throws ClassCastException.
        ReadCardBankResponse readCardBankResponse = (ReadCardBankResponse) ariaResponse;

        // Each field starts empty. It takes the response value only when ShieldHelper.havePercents
        // returns false for it, and otherwise the reply sends an empty string.
        String hash = "";
        String track1 = "";
        String track2 = "";
        String track3 = "";

        if(!ShieldHelper.havePercents(readCardBankResponse.getHash())) {
            hash = readCardBankResponse.getHash();
        }
        if(!ShieldHelper.havePercents(readCardBankResponse.getTrack1())) {
            track1 = readCardBankResponse.getTrack1();
        }
        if(!ShieldHelper.havePercents(readCardBankResponse.getTrack2())) {
            track2 = readCardBankResponse.getTrack2();
        }
        if(!ShieldHelper.havePercents(readCardBankResponse.getTrack3())) {
            track3 = readCardBankResponse.getTrack3();
        }

        ReadCardBankPrivateResponse.ReadCardBankResponseParams readCardBankResponseParams = ReadCardBankPrivateResponse.ReadCardBankResponseParams.newBuilder()
                .setHash(hash)
                .setTrack1(track1)
                .setTrack2(track2)
                .setTrack3(track3)
                .build();

        // setError is not called here, unlike the error branch in handleRequest, so the error flag
        // keeps whatever default the builder applies.
        PrivateResponse privateResponse = PrivateResponse.newBuilder()
                .setParams(readCardBankResponseParams)
                .setStep(privateRequest.getStep())
                .setMethod(privateRequest.getMethod())
                .build();

        return privateResponse;
    }
}
