/*
 * Performs the GETDATAEXCHANGE round trip. exchange sends a signed request whose body is a
 * GetDataExchangeRequest built with no arguments, headed and keyed by the AuthData from
 * Authenticator. It returns the reply deserialized as GetDataExchangeResponse. Unlike Exchanger,
 * the body is deserialized first, in checkResponse, which checks only presence, error code and id.
 * Only afterwards does exchange verify the echoed encrypted exchange random and the sign. Every
 * instance takes a fresh id from CreateID.next.
 */
package com.torrovik.asap.client;

import android.content.Context;

import androidx.annotation.NonNull;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.client.exception.NeedAuthException;
import com.torrovik.asap.client.exception.NeedInitException;
import com.torrovik.asap.client.exception.NotNeedDataExchaneException;
import com.torrovik.asap.client.exception.NotSuccessResponseException;
import com.torrovik.asap.client.exception.XchgException;
import com.torrovik.asap.client.exception.XchgTimeoutException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.GetDataExchangeRequest;
import com.torrovik.asap.protocol.GetDataExchangeResponse;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;

class GetDataExchanger<F extends IField> {
    private static final String TAG = GetDataExchanger.class.getCanonicalName();

    private final Context context;
    private final String id;

    private final ResponseWaiter<F> responseWaiter;
    private final ASAPSigner signer;

    GetDataExchanger(@NonNull Context context,
                     ASAPSigner signer,
                     long timeoutOperation) {
        this.context = context;
        // No option to reuse the current id here, unlike Exchanger's isSetId; each instance
        // advances the stored counter.
        id = CreateID.next(this.context);
        responseWaiter = new ResponseWaiter<>(timeoutOperation);
        this.signer = signer;
    }

    public void stop() {
        responseWaiter.stop();
    }

    /**
     * @param authData  - authData
     * @param transport - transport
     * @return response
     * @throws ASAPException - error
     */
    @NonNull
    GetDataExchangeResponse exchange(Authenticator.AuthData authData, ASAPTransport transport) throws ASAPException {
        String request = createRequest(authData);
        ResponseWrapper<F> response = null;
        try {
            // A timeout is logged with the waiter's timeout and rethrown as XchgTimeoutException,
            // so checkResponse only sees responses that the waiter actually returned.
            response = responseWaiter.waitResponse(context, request, transport);
        } catch (TimeoutException e) {
            String info = String.format("Exchanger exchange %d timeout!", responseWaiter.getTimeoutIteration());
            Log.v(context, TAG, info);
            throw new XchgTimeoutException(info);
        }
        // checkResponse must run first because it rejects a null response or a missing head or
        // tail, which the next two checks dereference.
        GetDataExchangeResponse result = checkResponse(response);
        if (!authData.getXchgRandEncClientPubKey().equals(response.getHead().getAuth())) {
            throw new XchgException("EncryptedXchgRandom not equals");
        }
        // The result is returned only if the echoed encrypted exchange random matches and the sign
        // verifies with the exchange random; otherwise the already deserialized result is
        // discarded with an XchgException.
        checkSign(authData.getXchgRandom(), response);
        return result;
    }

    private String createRequest(Authenticator.AuthData authData) throws ASAPException {

        // Same head layout as the XCHG request; only the state differs, GETDATAEXCHANGE.
        Head head = new Head(
                "0.2.5:2.1",
                authData.getXchgRandEncClientPubKey(),
                ExchangeState.GETDATAEXCHANGE,
                id
        );

        Body<F> body = new Body<>(new FieldsSerializer().serialize(new GetDataExchangeRequest()));

        Tail tail = new Tail("");

        RequestWrapper<F> reqProtocol = new RequestWrapper<>(head, body, tail);

        // Keyed with the decrypted exchange random over xmlBody while the tail's sign is still
        // empty; the hex digest then fills the tail.
        byte[] sign = signer.md5(authData.getXchgRandom(), reqProtocol.xmlBody());

        reqProtocol.getTail().setSign(HexUtils.bytesToHexString(sign));

        return reqProtocol.toXmlString();
    }

    @NonNull
    private GetDataExchangeResponse checkResponse(ResponseWrapper<F> response) throws ASAPException {
        if (response == null) {
            throw new XchgException("Response is null");
        }
        if (response.getHead() == null || response.getTail() == null) {
            throw new XchgException("Response head or tail empty");
        }
        // Mapping of tail error codes: 0 continues to the id check; 100 and 200 become
        // NeedInitException and NeedAuthException; 401 becomes NotNeedDataExchaneException; any
        // other code becomes NotSuccessResponseException with the code.
        switch (response.getTail().getError()) {
            case 0:
                // The id comparison ignores case; the reply must carry the id this instance took
                // at construction.
                if (id.compareToIgnoreCase(response.getHead().getId()) != 0) {
                    throw new XchgException("Ids not equals");
                }
                return new FieldsDeserializer().deserialize(response, GetDataExchangeResponse.class);
            case 100:
                throw new NeedInitException();
            case 200:
                throw new NeedAuthException();
            case 401:
                throw new NotNeedDataExchaneException();
            default:
                throw new NotSuccessResponseException(String.format("GetDataExchange not successful, response code = %d", response.getTail().getError()));
        }
    }

    private void checkSign(ResponseWrapper<F> response) throws ASAPException {
        String sign = response.getTail().getSign();
        if (sign == null || sign.isEmpty()) {
            throw new XchgException("Response sign empty");
        }
        boolean verify = signer.verifyMD5("", response.xmlBody(), sign);
        if (!verify) {
            throw new XchgException("Response sign incorrect");
        }
    }

    /**
     * A missing or empty sign fails before verification; otherwise verifyMD5 checks xmlBody
     * against the sign using the exchange random that createRequest signed with.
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
