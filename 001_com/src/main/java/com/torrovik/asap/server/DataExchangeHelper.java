/*
 * Builds signed responses for the data-exchange step, for both getting and setting data. The
 * isGetData flag picks the head state and the body: GETDATAEXCHANGE with the host's address,
 * method, header and base64 data, or SETDATAEXCHANGE with an empty set response. When a signer is
 * set, responses are signed with xchgRandom over their XML body. checkHeader and checkRequest
 * catch failures and store an error response and code in lastDataExchangeResult and lastError, and
 * dataExchange later uses lastError as its response code.
 */
package com.torrovik.asap.server;

import android.content.Context;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.FieldFormatException;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.GetDataExchangeResponse;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.SetDataExchangeResponse;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;

public class DataExchangeHelper extends RequestProcessor {
    private final String TAG = DataExchangeHelper.class.getCanonicalName();

    private DataExchangeResult lastDataExchangeResult;
    private ASAPSigner signer;
    private int lastError = 0;
    private String xchgRandom;
    /**
     * Not reset by clear(), so it keeps its value until set again.
     */
    private boolean isGetData;

    public void setSigner(ASAPSigner signer) {
        this.signer = signer;
    }

    public void setIsGetData(boolean isGetData) {
        this.isGetData = isGetData;
    }

    class DataExchangeResult {
        private ResponseWrapper<?> responseWrapper;

        public ResponseWrapper<?> getResponseWrapper() {
            return responseWrapper;
        }

        public void setResponseWrapper(ResponseWrapper<?> responseWrapper) {
            this.responseWrapper = responseWrapper;
        }
    }

    /**
     * Drops the signer too, so setSigner must run again before the next signed response or
     * signature check.
     */
    void clear() {
        lastError = 0;
        lastDataExchangeResult = null;
        xchgRandom = null;
        signer = null;
    }

    void setXchgRandom(String xchgRandom) {
        this.xchgRandom = xchgRandom;
    }

    DataExchangeResult getLastResult() {
        return lastDataExchangeResult;
    }

    int getLastError() {
        return lastError;
    }

    /**
     * Error responses carry no host data.
     */
    void checkHeader(RequestWrapper<?> wrapper) {
        try {
            verifyRequestHead(wrapper);
        } catch (ASAPException e) {
            DataExchangeResult result = new DataExchangeResult();
            result.setResponseWrapper(createDataExchangeResponse(wrapper, null, e.getCode()));

            lastDataExchangeResult = result;
            lastError = e.getCode();
        }
    }

    void checkRequest(RequestWrapper<?> wrapper) {
        try {
            checkSignature(wrapper);
        } catch (ASAPException e) {
            DataExchangeResult result = new DataExchangeResult();
            result.setResponseWrapper(createDataExchangeResponse(wrapper, null, e.getCode()));

            lastDataExchangeResult = result;
            lastError = e.getCode();
        }
    }

    /**
     * Same check as in the auth step but keyed by xchgRandom: a missing sign or a failed
     * verification gives code 300. The signer must be set.
     */
    private void checkSignature(RequestWrapper<?> wrapper) throws ASAPException {
        Tail tail = wrapper.getTail();

        if (tail == null
                || tail.getSign()==null
                || tail.getSign().isEmpty()) {
            throw new ASAPException(300);
        }

        if (!signer.verifyMD5(xchgRandom, wrapper.xmlBody(), wrapper.getTail().getSign()))
            throw new ASAPException(300);
    }

    /**
     * Replaces the last result with a response built from the host data and the current lastError,
     * which is not reset here. After a failed check, the code is still that failure's.
     */
    void dataExchange(Context context, RequestWrapper<?> wrapper, HostData data, String clientVersion) {
        DataExchangeResult result = new DataExchangeResult();
        result.setResponseWrapper(createDataExchangeResponse(wrapper, data, lastError));

        lastDataExchangeResult = result;
    }

    /**
     * The head echoes the request's own version, auth and id. In get mode a null hostData gives a
     * null body; in set mode hostData is not read. Without a signer, or on FieldFormatException,
     * an empty byte array is hex-encoded as the sign.
     */
    public ResponseWrapper<?> createDataExchangeResponse(RequestWrapper<?> wrapper, HostData hostData, int code) {
        Head head = new Head(wrapper.getHead().getVersion(), wrapper.getHead().getAuth(), isGetData ? ExchangeState.GETDATAEXCHANGE : ExchangeState.SETDATAEXCHANGE, wrapper.getHead().getId());
        ResponseTail tail = new ResponseTail("", code, "");

        ResponseWrapper<?> responseWrapper = wrapper.getResponseWrapper(head,
                isGetData ? hostData == null ? null : new GetDataExchangeResponse(hostData.getAddress(), hostData.getMethod(), hostData.getHeader(), hostData.getDataAsBase64()) : new SetDataExchangeResponse(),
                tail);

        byte[] sign = new byte[0];
        try {
            if (signer != null)
                sign = signer.md5(xchgRandom, responseWrapper.xmlBody());
        } catch (FieldFormatException fieldFormatException) {
        }

        responseWrapper.getTail().setSign(HexUtils.bytesToHexString(sign));
        return responseWrapper;
    }

    /**
     * This response and the three below differ only in code (100, 200, 400, 401), and none carries
     * host data.
     */
    ResponseWrapper<?> createNeedInitResponse(RequestWrapper<?> wrapper) {
        return createDataExchangeResponse(wrapper, null, 100);
    }

    ResponseWrapper<?> createNeedAuthResponse(RequestWrapper<?> wrapper) {
        return createDataExchangeResponse(wrapper, null, 200);
    }

    ResponseWrapper<?> createNeedExchange(RequestWrapper<?> wrapper) {
        return createDataExchangeResponse(wrapper, null, 400);
    }

    ResponseWrapper<?> createNotNeedExchange(RequestWrapper<?> wrapper) {
        return createDataExchangeResponse(wrapper, null, 401);
    }
}
