/*
 * Sends one SETDATAEXCHANGE request carrying caller data and an error code, signed with an
 * MD5-based value keyed by the exchange random from authData, and returns the parsed reply after
 * checking its status, id and signature. Unlike the init step there is a single attempt bounded by
 * the timeout given at construction. exchange builds the request, waits once, validates the
 * response and then its signature.
 */
package com.torrovik.asap.client;

import android.content.Context;

import androidx.annotation.NonNull;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.client.exception.NotSuccessResponseException;
import com.torrovik.asap.client.exception.XchgException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.SetDataExchangeRequest;
import com.torrovik.asap.protocol.SetDataExchangeResponse;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;

class SetDataExchanger<F extends IField> {

    private static final String TAG = SetDataExchanger.class.getCanonicalName();

    private final Context context;

    /**
     * Created once per instance; the response head id must match it, ignoring case.
     */
    private final String id;

    private final ResponseWaiter<F> responseWaiter;

    private final ASAPSigner signer;

    SetDataExchanger(@NonNull Context context, ASAPSigner signer, long timeoutOperation) {
        this.context = context;
        this.id = CreateID.next(context);
        this.responseWaiter = new ResponseWaiter<>(timeoutOperation);
        this.signer = signer;
    }

    public void stop() {
        responseWaiter.stop();
    }

    @NonNull
    SetDataExchangeResponse exchange(String data, int error, Authenticator.AuthData authData, ASAPTransport asapTransport) throws ASAPException {
        String requestXml = createRequest(data, error, authData);
        ResponseWrapper<F> responseWrapper = null;
        try {
            responseWrapper = responseWaiter.waitResponse(context, requestXml, asapTransport);
        } catch (TimeoutException e) {
            Log.v(context, TAG, String.format("Exchanger exchange %d timeout!", responseWaiter.getTimeoutIteration()));
        }
        SetDataExchangeResponse result = checkResponse(responseWrapper);
        // The signature is checked after checkResponse, so it is verified only for a reply with
        // error code 0 and a matching id.
        checkSign(authData.getXchgRandom(), responseWrapper);
        return result;
    }

    private String createRequest(String data, int error, Authenticator.AuthData authData) throws ASAPException {
        // The head auth field carries the getXchgRandEncClientPubKey value from authData.
        Head head = new Head("0.2.5:2.1", authData.getXchgRandEncClientPubKey(), ExchangeState.SETDATAEXCHANGE, id);
        Body<F> body = new Body<>(new FieldsSerializer().serialize(new SetDataExchangeRequest(data, error)));
        // The tail starts with an empty sign so the request can be assembled first; the sign is
        // then computed from the exchange random and xmlBody and written into the same tail before
        // serializing, so this order must be kept.
        Tail tail = new Tail("");
        RequestWrapper<F> requestWrapper = new RequestWrapper<>(head, body, tail);
        byte[] sign = signer.md5(authData.getXchgRandom(), requestWrapper.xmlBody());
        requestWrapper.getTail().setSign(HexUtils.bytesToHexString(sign));
        return requestWrapper.toXmlString();
    }

    @NonNull
    private SetDataExchangeResponse checkResponse(ResponseWrapper<F> responseWrapper) throws ASAPException {
        if (responseWrapper == null)
            throw new XchgException("Response is null");
        if (responseWrapper.getHead() == null || responseWrapper.getTail() == null)
            throw new XchgException("Response head or tail empty");
        // Any non-zero error code fails with NotSuccessResponseException before the id is
        // compared; with code 0, a mismatched id fails with XchgException.
        switch (responseWrapper.getTail().getError()) {
            case 0:
                if (id.compareToIgnoreCase(responseWrapper.getHead().getId()) == 0) {
                    return new FieldsDeserializer().deserialize(responseWrapper, SetDataExchangeResponse.class);
                } else
                    throw new XchgException("Ids not equals");
            default:
                throw new NotSuccessResponseException(String.format("SetDataExchange not successful, response code = %d", responseWrapper.getTail().getError()));
        }
    }

    /**
     * Recomputes the MD5-based check over the response body with the same exchange random used for
     * the request; an empty or mismatching sign raises XchgException.
     */
    private void checkSign(String xchgRandom, ResponseWrapper<F> responseWrapper) throws ASAPException {
        String responseSign = responseWrapper.getTail().getSign();
        if ((responseSign == null) || responseSign.isEmpty())
            throw new XchgException("Response sign empty");
        if (!signer.verifyMD5(xchgRandom, responseWrapper.xmlBody(), responseSign))
            throw new XchgException("Response sign incorrect");
    }


}
