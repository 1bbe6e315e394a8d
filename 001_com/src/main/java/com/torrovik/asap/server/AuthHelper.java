/*
 * Runs the authentication step. It checks a request's head, then its signature and encrypted
 * control value against the stored auth random, and builds a signed AUTH response carrying a fresh
 * exchange random encrypted for the client's first certificate. Failures do not throw: checkHeader
 * and checkRequest store an error response and code in lastAuthResult and lastError, which callers
 * read after each call. The signer, auth random and client certificates are set from outside
 * before these checks, and clear() drops all of them, signer included.
 */
package com.torrovik.asap.server;

import android.util.Log;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.FieldFormatException;
import com.torrovik.asap.protocol.AuthRequest;
import com.torrovik.asap.protocol.AuthResponse;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.RandomGenerator;

import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;

class AuthHelper extends RequestProcessor {
    private static final String TAG = AuthHelper.class.getCanonicalName();

    /**
     * Keeps the last failure code until processAuth or clear resets it; a successful check leaves
     * it unchanged.
     */
    private int lastError = 0;
    private AuthResult lastAuthResult;
    private List<Certificate> clientCertificates;
    private String authRandom;
    private ASAPSigner signer;

    void clear() {
        signer = null;
        lastAuthResult = null;
        lastError = 0;
        authRandom = null;
        clientCertificates = null;
    }

    void setSigner(ASAPSigner signer) {
        this.signer = signer;
    }

    void setClientCertificates(List<Certificate> clientCertificates) {
        this.clientCertificates = clientCertificates;
    }

    void setAuthRandom(String authRandom) {
        this.authRandom = authRandom;
    }

    AuthResult getLastResult() {
        return lastAuthResult;
    }

    int getLastError() {
        return lastError;
    }

    /**
     * A head failure becomes an AUTH response with an empty exchange random and the exception's
     * code.
     */
    void checkHeader(RequestWrapper<?> wrapper) {
        try {
            verifyRequestHead(wrapper);
        } catch (ASAPException e) {
            AuthResult authResult = new AuthResult();
            authResult.authResponse = createAuthResponse(wrapper, "", e.getCode());

            lastAuthResult = authResult;
            lastError = e.getCode();
        }
    }

    /**
     * The signature is checked before the control value, so a bad signature reports code 300
     * without decrypting anything.
     */
    void checkRequest(RequestWrapper<?> wrapper) {
        try {
            Log.v(TAG, "checkSignature");
            checkSignature(wrapper);
            Log.v(TAG, "checkControlValue");
            checkControlValue(wrapper);
        } catch (ASAPException e) {
            AuthResult authResult = new AuthResult();
            authResult.authResponse = createAuthResponse(wrapper, "", e.getCode());

            lastAuthResult = authResult;
            lastError = e.getCode();
        }
    }

    /**
     * Needs signer and authRandom set; the MD5-based check covers the request's XML body, keyed by
     * authRandom.
     */
    private void checkSignature(RequestWrapper<?> wrapper) throws ASAPException {
        Tail tail = wrapper.getTail();

        if (tail == null
                || tail.getSign() == null
                || tail.getSign().isEmpty()) {
            throw new ASAPException(300);
        }

        if (!signer.verifyMD5(authRandom, wrapper.xmlBody(), wrapper.getTail().getSign()))
            throw new ASAPException(300);
    }

    /**
     * A deserialization failure, a missing field, a decryption failure and a mismatch all map to
     * code 201. The decrypted bytes are hex-encoded again and compared as strings, so authRandom
     * must use the same hex letter case that bytesToHexString produces.
     */
    private void checkControlValue(RequestWrapper<?> wrapper) throws ASAPException {
        Log.v(TAG, "Start checkControlValue");

        AuthRequest authRequest;

        try{
            FieldsDeserializer deserializer = new FieldsDeserializer();
            authRequest = deserializer.deserialize(wrapper, AuthRequest.class);
        } catch (ASAPException asapException){
            throw new ASAPException(201);
        }
        Log.v(TAG, "after deserialize");

        String encAuthRandom = authRequest.getEncryptedAuthRandom2();
        if (encAuthRandom == null || encAuthRandom.isEmpty()) {
            throw new ASAPException(201);
        }

        Log.v(TAG, "decrypt");
        byte[] decryptedValue;
        try{
            decryptedValue = signer.decrypt(HexUtils.hexStringToByteArray(encAuthRandom));
        } catch (ASAPException asapException){
            throw new ASAPException(201);
        }
        if (!authRandom.equals(HexUtils.bytesToHexString(decryptedValue))) {
            throw new ASAPException(201);
        }

        Log.v(TAG, "Finish checkControlValue");
    }

    byte[] createNeedInitResponse(RequestWrapper<?> wrapper) {
        return createAuthResponse(wrapper, "", 100);
    }

    /**
     * lastError is cleared first so that a code 102 set by generateEncXchgRandom survives into the
     * response. The plain exchange random is kept in the result for the caller, and only the
     * encrypted one goes to the client.
     */
    void processAuth(RequestWrapper<?> wrapper) {
        Log.v(TAG, "Start processAuth");

        lastError = 0;
        String[] exchRandomData = generateEncXchgRandom();
        String exchRandom = exchRandomData[0];
        String encXchgRandom = exchRandomData[1];

        byte[] authResponse = createAuthResponse(wrapper, encXchgRandom, lastError);

        AuthResult authResult = new AuthResult();
        authResult.authResponse = authResponse;
        authResult.xchgRandom = exchRandom;
        authResult.encryptedXchgRandom = encXchgRandom;

        lastAuthResult = authResult;

        Log.v(TAG, "Finish processAuth");
    }

    /**
     * 16 random bytes give a 32-character hex string. It is encrypted with the first client
     * certificate, so a signer needs a non-empty certificate list. With no signer, or when
     * encryption fails and lastError becomes 102, the encrypted value stays empty.
     */
    String[] generateEncXchgRandom() {
        byte[] exchRandom = RandomGenerator.generateRandom(16);
        String exchRandomHex = HexUtils.bytesToHexString(exchRandom);
        String encXchgRandomHex = "";

        try {
            if (signer != null)
                encXchgRandomHex = HexUtils.bytesToHexString(signer.encrypt(exchRandom, clientCertificates.get(0)));
        } catch (ASAPException asapException) {
            lastError = 102;
        }

        return new String[]{exchRandomHex, encXchgRandomHex};
    }

    /**
     * The head carries the server's protocol version with the request's auth and id. The response
     * is signed with authRandom over its XML body; without a signer or on FieldFormatException, an
     * empty byte array is hex-encoded as the sign. A serialization failure yields a zero-length
     * array; otherwise the bytes use the platform default charset.
     */
    private byte[] createAuthResponse(RequestWrapper<?> wrapper, String xchgRandom, int code) {
        Head head = new Head(ASAPServer.protocolVersion, wrapper.getHead().getAuth(), ExchangeState.AUTH, wrapper.getHead().getId());
        AuthResponse body = new AuthResponse(xchgRandom);
        ResponseTail tail = new ResponseTail("", code, "");

        ResponseWrapper<?> responseWrapper = wrapper.getResponseWrapper(head, body, tail);

        byte[] sign = new byte[0];
        try {
            if (signer != null)
                sign = signer.md5(authRandom, responseWrapper.xmlBody());
        }catch (FieldFormatException fieldFormatException) {
        }
        responseWrapper.getTail().setSign(HexUtils.bytesToHexString(sign));

        String data = "";

        try {
            data = responseWrapper.toXmlString();
        } catch (ASAPException asapException) {
        }

        return data.getBytes();
    }

    /**
     * xchgRandom is the plain hex value kept on the server side; encryptedXchgRandom is the value
     * the response body carries.
     */
    class AuthResult {
        String xchgRandom;
        String encryptedXchgRandom;
        byte[] authResponse;
    }
}
