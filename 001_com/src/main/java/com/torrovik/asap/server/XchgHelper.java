/*
 * Handles the exchange stage of a request: it checks the request head and signature, dispatches
 * the body on its operation-type field to a RequestReceiver callback, and wraps the callback's
 * response in a signed reply. The check methods and xchg share per-exchange state (signer,
 * xchgRandom, lastError, lastXchgResult), which callers read back through getLastError and
 * getLastResult. setSigner and setXchgRandom must be called before checkRequest, because both
 * signature verification and response signing use them. clear resets that state, including the
 * signer.
 */
package com.torrovik.asap.server;

import android.content.Context;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.FieldFormatException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.ReformatRequestFields;
import com.torrovik.asap.protocol.ReformatResponseFields;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.CardDataRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.StatusRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;

import java.util.List;

public class XchgHelper extends RequestProcessor {
    private final String TAG = XchgHelper.class.getCanonicalName();
    /**
     * 0 means success. xchg sets 1 when no known operation was handled or an exception occurred,
     * and the check methods store the failing exception's code.
     */
    private int lastError = 0;
    /**
     * Holds the response built by the latest failing check or by the latest xchg call; null after
     * clear.
     */
    private XchgResult lastXchgResult;
    private ASAPSigner signer;
    /**
     * Passed to the signer together with the XML body, both when verifying the request signature
     * and when signing the response.
     */
    private String xchgRandom;
    private Context context;

    public void setSigner(ASAPSigner signer) {
        this.signer = signer;
    }

    /**
     * The signer is reset too, so setSigner must be called again before the next signed exchange;
     * context is not reset.
     */
    void clear() {
        lastError = 0;
        lastXchgResult = null;
        xchgRandom = null;
        signer = null;
    }

    void setXchgRandom(String xchgRandom) {
        this.xchgRandom = xchgRandom;
    }

    XchgResult getLastResult() {
        return lastXchgResult;
    }

    int getLastError() {
        return lastError;
    }

    /**
     * verifyRequestHead is inherited. On failure, a body-less response carrying the exception's
     * code is recorded. On success nothing is touched, so lastError and lastXchgResult keep their
     * earlier values.
     */
    void checkHeader(RequestWrapper<?> requestWrapper) {
        try {
            verifyRequestHead(requestWrapper);
        } catch (ASAPException e) {
            XchgResult result = new XchgResult();
            result.setResponseWrapper(createXchgResponse(requestWrapper, null, e.getCode()));
            lastXchgResult = result;
            lastError = e.getCode();
        }
    }

    /**
     * Works like checkHeader, but for the signature; a failure records code 300 from
     * checkSignature.
     */
    void checkRequest(RequestWrapper<?> requestWrapper) {
        try {
            checkSignature(requestWrapper);
        } catch (ASAPException e) {
            XchgResult result = new XchgResult();
            result.setResponseWrapper(createXchgResponse(requestWrapper, null, e.getCode()));
            lastXchgResult = result;
            lastError = e.getCode();
        }
    }

    /**
     * A missing tail, a null sign or an empty sign all fail with the same code 300 as a signature
     * that does not match the request's XML body.
     */
    private void checkSignature(RequestWrapper<?> requestWrapper) throws ASAPException {
        Tail tail = requestWrapper.getTail();
        if (tail != null && tail.getSign() != null && !tail.getSign().isEmpty()) {
            if (!signer.verifyMD5(xchgRandom, requestWrapper.xmlBody(), requestWrapper.getTail().getSign())) {
                throw new ASAPException(300);
            }
        } else {
            throw new ASAPException(300);
        }
    }

    /**
     * Deserializes the whole request into the class matching the operation type, then hands it to
     * the receiver. Sale, balance, refund, reconciliation, void and report requests are first
     * reformatted for the client's ASAP version; status, card data and log requests are passed as
     * deserialized.
     */
    void xchg(Context context, RequestWrapper<?> requestWrapper, RequestReceiver requestReceiver,
            String clientVersion, String clientASAPVersion) {
        Body<?> body = requestWrapper.getBody();
        List<?> fields = body.getFields();
        Response response = null;
        boolean handled = false;
        try {
            for (Object f : fields) {
                IField field = (IField) f;
                // field 25 holds the operation type of the request
                if (field.getCode() == 25) {
                    Log.i(context, TAG, "BEGIN SERVER XCHG:" + field.getCode());
                    handled = true;
                    // Non-numeric data makes parseInt throw NumberFormatException, which the catch
                    // below turns into lastError 1 with a null response.
                    switch (Integer.parseInt(field.getData())) {
                        case 1:
                            response = requestReceiver.saleReceived(
                                    (SaleRequest) ReformatRequestFields.deserialize(
                                            new FieldsDeserializer().deserialize(requestWrapper, SaleRequest.class),
                                            clientASAPVersion));
                            break;
                        case 13:
                            response = requestReceiver.balanceReceived(
                                    (BalanceRequest) ReformatRequestFields.deserialize(
                                            new FieldsDeserializer().deserialize(requestWrapper, BalanceRequest.class),
                                            clientASAPVersion));
                            break;
                        case 31:
                            response = requestReceiver.statusReceived(new FieldsDeserializer()
                                    .deserialize(requestWrapper, StatusRequest.class));
                            break;
                        case 29:
                            response = requestReceiver.refundReceived(
                                    (RefundRequest) ReformatRequestFields.deserialize(
                                            new FieldsDeserializer().deserialize(requestWrapper, RefundRequest.class),
                                            clientASAPVersion));
                            break;
                        case 59:
                            response = requestReceiver.reconciliationReceived(
                                    (ReconciliationRequest) ReformatRequestFields.deserialize(
                                            new FieldsDeserializer().deserialize(requestWrapper, ReconciliationRequest.class),
                                            clientASAPVersion));
                            break;
                        case 4:
                            response = requestReceiver.voidReceived(
                                    (VoidRequest) ReformatRequestFields.deserialize(
                                            new FieldsDeserializer().deserialize(requestWrapper, VoidRequest.class),
                                            clientASAPVersion));
                            break;
                        case 30:
                            response = requestReceiver.cardDataReceived(new FieldsDeserializer()
                                    .deserialize(requestWrapper, CardDataRequest.class));
                            break;
                        case 102:
                            response = requestReceiver.reportReceived(
                                    (ReportRequest) ReformatRequestFields.deserialize(
                                            new FieldsDeserializer().deserialize(requestWrapper, ReportRequest.class),
                                            clientASAPVersion));
                            break;
                        case 101:
                            response = requestReceiver.logReceived(new FieldsDeserializer()
                                    .deserialize(requestWrapper, LogRequest.class));
                            break;
                        // An unknown operation code leaves the response null and makes lastError
                        // 1.
                        default:
                            handled = false;
                            break;
                    }
                    // Scanning stops at the first field 25, even when its code was unknown.
                    break;
                }
            }
            // If no field 25 exists, handled stays false and the result is 1.
            lastError = handled ? 0 : 1;
        } catch (Exception e) {
            Log.e(context, TAG, String.format("Failed to deserialize request. Error:%s",
                    android.util.Log.getStackTraceString(e)));
            lastError = 1;
        }

        // Runs on error paths too, so a null response is also passed through the version
        // reformatting before wrapping.
        response = ReformatResponseFields.serialize(response, clientVersion, clientASAPVersion);
        XchgResult result = new XchgResult();
        this.context = context;
        result.setResponseWrapper(createXchgResponse(requestWrapper, response, lastError));
        lastXchgResult = result;
    }

    /**
     * The head always carries protocol "0.2.5" and state XCHG, and copies auth and id from the
     * request. The sign is the hex form of md5 over xchgRandom and the XML body. If no signer is
     * set or FieldFormatException is thrown, the hex of an empty byte array is used instead.
     */
    public ResponseWrapper<?> createXchgResponse(RequestWrapper<?> requestWrapper, Response bodyResponse,
            int respCode) {
        Head head = new Head("0.2.5", requestWrapper.getHead().getAuth(), ExchangeState.XCHG,
                requestWrapper.getHead().getId());

        ResponseTail tail = new ResponseTail("", respCode, "");
        ResponseWrapper<?> responseWrapper = requestWrapper.getResponseWrapper(head, bodyResponse, tail);
        byte[] signData = new byte[0];
        try {
            if (signer != null)
                signData = signer.md5(xchgRandom, responseWrapper.xmlBody());
        } catch (FieldFormatException ignore) {
        }
        // The sign is computed before it is stored in the tail, so the body must not change after
        // this point.
        responseWrapper.getTail().setSign(HexUtils.bytesToHexString(signData));
        return responseWrapper;
    }

    /**
     * This and the next two builders return body-less responses with fixed codes (100 here, 200
     * for need-auth, 400 for need-exchange). None of them updates lastError or lastXchgResult.
     */
    ResponseWrapper<?> createNeedInitResponse(RequestWrapper<?> requestWrapper) {
        return createXchgResponse(requestWrapper, null, 100);
    }

    ResponseWrapper<?> createNeedAuthResponse(RequestWrapper<?> requestWrapper) {
        return createXchgResponse(requestWrapper, null, 200);
    }

    ResponseWrapper<?> createNeedExchange(RequestWrapper<?> requestWrapper) {
        return createXchgResponse(requestWrapper, null, 400);
    }

    /**
     * Non-static inner holder for a single response wrapper.
     */
    class XchgResult {
        private ResponseWrapper<?> responseWrapper;

        public ResponseWrapper<?> getResponseWrapper() {
            return responseWrapper;
        }

        public void setResponseWrapper(ResponseWrapper<?> responseWrapper) {
            this.responseWrapper = responseWrapper;
        }
    }
}
