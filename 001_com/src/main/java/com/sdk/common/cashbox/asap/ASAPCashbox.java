/*
 * Bridges ASAP to the ECR logic: each ASAP request is converted, executed by the cashbox listener
 * and converted back into an ASAP response.
 */
package com.sdk.common.cashbox.asap;

import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.response.Response;
import com.sdk.common.CashboxSettings;
import com.sdk.common.cashbox.AbstractCashbox;
import com.sdk.common.cashbox.CashboxHandler;

/**
 * ASAP cashbox: each ASAP request is converted, run through the ECR and answered as ASAP.
 */
public class ASAPCashbox extends AbstractCashbox {

    private final ASAPConverter converter = new ASAPConverter();

    public ASAPCashbox() {
        // The original request goes back to convertResponse along with the result, and
        // cashboxListener is read each time a request arrives, not here.
        setCashboxHandler((CashboxHandler<Request, Response>) request ->
                converter.convertResponse(cashboxListener.execute(converter.convertRequest(request)), request));
    }

    @Override
    public CashboxSettings.ECRSettings.Protocol getProtocol() {
        return CashboxSettings.ECRSettings.Protocol.ASAP;
    }
}
