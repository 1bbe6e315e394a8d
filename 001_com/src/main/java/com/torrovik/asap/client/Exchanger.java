/*
 * Performs one signed XCHG round trip after authentication. exchange builds an XML request from a
 * caller's Request and sends it through a ResponseWaiter. It returns the reply body deserialized
 * into responseClass. Requests are headed and keyed with the AuthData from Authenticator. A reply
 * must echo the encrypted exchange random and this instance's id and carry a valid sign before its
 * body is parsed; nonzero tail error codes become distinct exceptions.
 */
package com.torrovik.asap.client;

import android.content.Context;

import androidx.annotation.NonNull;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.client.exception.NeedAuthException;
import com.torrovik.asap.client.exception.NeedDataExchaneException;
import com.torrovik.asap.client.exception.NeedInitException;
import com.torrovik.asap.client.exception.NotSuccessResponseException;
import com.torrovik.asap.client.exception.XchgException;
import com.torrovik.asap.client.exception.XchgTimeoutException;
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
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;

class Exchanger<F extends IField, T_RESPONSE extends Response> {
    private static final String TAG = Exchanger.class.getCanonicalName();

    private final Context context;
    private final String id;

    private final ResponseWaiter<F> responseWaiter;
    private final ASAPSigner signer;
    /**
     * Target type that FieldsDeserializer fills from the body of a successful reply.
     */
    Class<T_RESPONSE> responseClass;

    Exchanger(@NonNull Context context,
              boolean isSetId,
              Class<T_RESPONSE> responseClass,
              ASAPSigner signer,
              long timeoutOperation) {
        this.context = context;
        // when true the current request id is reused instead of taking a new one
        id = isSetId ? CreateID.curr(this.context) : CreateID.next(this.context);
        // Unlike Authenticator's fixed timeout, this one comes from the caller.
        responseWaiter = new ResponseWaiter<>(timeoutOperation);
        this.responseClass = responseClass;
        this.signer = signer;
    }

    public void stop() {
        responseWaiter.stop();
    }

    /**
     * @param request - request
     * @param authData  - authData
     * @param transport - transport
     * @return response
     * @throws ASAPException - error
     */
    @NonNull
    T_RESPONSE exchange(Request request, Authenticator.AuthData authData, ASAPTransport transport) throws ASAPException {
        String requestStr = createRequest(request, authData);
        ResponseWrapper<F> response = null;
        try {
            // A timeout is logged and rethrown as XchgTimeoutException, so it never reaches
            // checkResponse as a null response.
            response = responseWaiter.waitResponse(context, requestStr, transport);
        } catch (TimeoutException ignore) {
            String info = String.format("Exchanger exchange %d timeout!", responseWaiter.getTimeoutIteration());
            Log.v(context, TAG, info);
            throw new XchgTimeoutException(info);
        }
        return checkResponse(response, authData);
    }

    private String createRequest(Request request, Authenticator.AuthData authData) throws ASAPException {
        // XCHG requests are keyed with the decrypted exchange random from AUTH, not with the auth
        // random.
        String xchgRandom = authData.getXchgRandom();

        Head head = new Head(
                "0.2.5:2.1",
                authData.getXchgRandEncClientPubKey(),
                ExchangeState.XCHG,
                id
        );

        // The caller's Request is turned into body fields by FieldsSerializer; its concrete class
        // decides what is sent.
        Body<F> body = new Body<>(new FieldsSerializer().serialize(request));

        Tail tail = new Tail("");

        RequestWrapper<F> reqProtocol = new RequestWrapper<>(head, body, tail);

        // The digest covers xmlBody while the tail's sign is still empty, and its hex form is then
        // written into the tail; replies are checked the same way in checkSign.
        byte[] sign = signer.md5(xchgRandom, reqProtocol.xmlBody());
        reqProtocol.getTail().setSign(HexUtils.bytesToHexString(sign));

        return reqProtocol.toXmlString();
    }

    @NonNull
    private T_RESPONSE checkResponse(ResponseWrapper<F> response, Authenticator.AuthData authData) throws ASAPException {
        if (response == null) {
            throw new XchgException("Response is null");
        }
        if (response.getHead() == null || response.getTail() == null) {
            throw new XchgException("Response head or tail empty");
        }
        // Mapping of tail error codes: 0 continues with the checks below; 100, 200 and 400 become
        // NeedInitException, NeedAuthException and NeedDataExchaneException; any other code
        // becomes NotSuccessResponseException.
        switch (response.getTail().getError()) {
            case 0:
                // Checks run in a fixed order, all before deserialization: the echoed encrypted
                // exchange random, then the id, then the sign. Each failure throws XchgException.
                if (!authData.getXchgRandEncClientPubKey().equals(response.getHead().getAuth())) {
                    throw new XchgException("EncryptedXchgRandom not equals");
                }
                // The id comparison ignores case; with isSetId the expected id is the stored
                // current value rather than a new one.
                if (id.compareToIgnoreCase(response.getHead().getId()) != 0) {
                    throw new XchgException("Ids not equals");
                }
                checkSign(authData.getXchgRandom(), response);
                return new FieldsDeserializer().deserialize(response, responseClass);
            case 100:
                throw new NeedInitException();
            case 200:
                throw new NeedAuthException();
            case 400:
                throw new NeedDataExchaneException();
            default:
                throw new NotSuccessResponseException(String.format("Auth not successful, response code = %d", response.getTail().getError()));

        }
    }

    /**
     * A missing or empty sign fails before verification; otherwise the sign is verified over
     * xmlBody with the exchange random, matching how createRequest signs.
     */
    private void checkSign(String xchgRandom, ResponseWrapper<F> response) throws ASAPException {
        String sign = response.getTail().getSign();
        if (sign == null || sign.isEmpty()) {
            throw new XchgException("Response sign empty");
        }
        boolean verify = signer.verifyMD5(xchgRandom, response.xmlBody(), sign);
        if (!verify) {
            throw new XchgException("Response sign incorrect");
        }
    }
}
