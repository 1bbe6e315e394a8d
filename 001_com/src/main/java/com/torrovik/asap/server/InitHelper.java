/*
 * Handles the INIT step of the exchange in two calls that must come in order. checkRequest
 * validates the head and parses and chain-checks the client's PEM certificates. It then verifies
 * the client's signature over the head's auth value with the first certificate. processInit
 * creates a 16-byte random value, encrypts it for that same certificate, and builds a signed
 * response plus a ClientData record. Failures become an error response stored in lastInitResult,
 * with the code in lastError. The parsed certificates are shared between the two calls through
 * clientCertificates.
 */
package com.torrovik.asap.server;

import android.util.Log;

import androidx.annotation.NonNull;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.DecryptException;
import com.torrovik.asap.exception.IncompleteCertChainException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.InitRequest;
import com.torrovik.asap.protocol.InitResponse;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.RandomGenerator;
import com.torrovik.asap.utils.crypto.X509Utils;

import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * Verifies init request, checks sign and certificates, creates response with encrypted AuthRandom
 */
class InitHelper extends RequestProcessor {
    private static final String TAG = InitHelper.class.getCanonicalName();

    /**
     * Both this and signer are set from outside; createInitResponse still works when either is
     * null, leaving the PEM or signature empty.
     */
    private List<Certificate> serverCertificates;
    private ASAPSigner signer;

    /**
     * Zero means success; it is reset only by clear and by a successful processInit.
     */
    private int lastError = 0;
    private InitResult lastInitResult;
    private List<Certificate> clientCertificates;

    /**
     * This one-entry cache is not reset by clear, so an identical PEM in a later request skips
     * parsing and chain validation.
     */
    private List<Certificate> lastVerificationClientCertificates = null;
    private String lastVerificationPem = "";

    void setServerCertificates(List<Certificate> serverCertificates) {
        this.serverCertificates = serverCertificates;
    }

    void setSigner(ASAPSigner signer) {
        this.signer = signer;
    }

    void clear(){
        lastError = 0;
        signer = null;
        serverCertificates = null;
        lastInitResult = null;
        clientCertificates = null;
    }

    InitResult getLastResult() {
        return lastInitResult;
    }

    int getLastError() {
        return lastError;
    }

    /**
     * On success this stores nothing in lastInitResult or lastError, so both keep their earlier
     * values. It only sets clientCertificates for processInit.
     */
    void checkRequest(RequestWrapper<?> requestWrapper) {
        try {
            Log.v(TAG, "verifyRequestHead");
            verifyRequestHead(requestWrapper);
            Log.v(TAG, "getCertsFromInitRequest");
            clientCertificates = getCertsFromInitRequest(requestWrapper);
            Log.v(TAG, "checkSignature");
            checkSignature(requestWrapper, clientCertificates.get(0));
        } catch (ASAPException e) {
            InitResult initResult = new InitResult();
            initResult.initResponse = createInitResponse(requestWrapper, "", e.getCode());
            lastInitResult = initResult;
            lastError = e.getCode();
        }
        Log.v(TAG, "Finish checkRequest");
    }

    void processInit(RequestWrapper<?> requestWrapper) {
        Log.v(TAG, "Start processInit");
        String[] authRandomData;
        try {
            // Index 0 is the plain random as hex; index 1 is the encrypted form as hex.
            authRandomData = generateEncAuthRandom();
        } catch (ASAPException e) {
            InitResult initResult = new InitResult();
            initResult.initResponse = createInitResponse(requestWrapper, "", e.getCode());
            lastError = e.getCode();
            lastInitResult = initResult;
            return;
        }

        String authRandom = authRandomData[0];
        String encryptedAuthRandom = authRandomData[1];

        Log.v(TAG, "createInitResponse");
        byte[] initResponse = createInitResponse(requestWrapper, encryptedAuthRandom, 0);

        ClientData data = new ClientData();
        data.setLastInitResponse(initResponse);
        // Wall-clock time in milliseconds.
        data.setLastInit(System.currentTimeMillis());
        data.setLastInitId(requestWrapper.getHead().getId());
        data.setAuthRandom(authRandom);
        data.setCertificates(clientCertificates);

        InitResult initResult = new InitResult();
        initResult.authRandom = authRandom;
        initResult.encryptedAuthRandom = encryptedAuthRandom;
        // The client's auth value from the head, kept as the hex string it arrived as.
        initResult.initRandom = requestWrapper.getHead().getAuth();
        initResult.initResponse = initResponse;
        initResult.responseCode = 0;
        initResult.clientData = data;
        lastInitResult = initResult;
        lastError = 0;
        Log.v(TAG, "Finish processInit");
    }

    /**
     * Error results fill only initResponse, so responseCode stays 0 and the failure code must be
     * read from getLastError.
     */
    class InitResult {
        String authRandom;
        ClientData clientData;
        String encryptedAuthRandom;
        String initRandom;
        byte[] initResponse;
        int responseCode;
    }

    /**
     * The signature must cover the raw bytes decoded from the head's hex auth value. A missing or
     * empty sign gives code 300, and a DecryptException from verification also gives 300.
     */
    private void checkSignature(RequestWrapper<?> request, Certificate clientCertificate) throws ASAPException {
        Tail tail = request.getTail();
        if((tail == null) || (tail.getSign() == null) || (tail.getSign().isEmpty())){
            throw new ASAPException(300);
        }
        try {
            byte[] initRandom = HexUtils.hexStringToByteArray(request.getHead().getAuth());
            byte[] signature = HexUtils.hexStringToByteArray(tail.getSign());
            if (signer == null) {
                throw new ASAPException(102);
            }
            signer.verify(initRandom, signature, clientCertificate);
        } catch (DecryptException e) {
            throw new ASAPException(300);
        }
    }

    @NonNull
    private List<Certificate> getCertsFromInitRequest(@NonNull RequestWrapper<?> request) throws ASAPException {
        Log.v(TAG, "Start getCertsFromInitRequest");
        InitRequest initRequest;
        try {
            initRequest = new FieldsDeserializer().deserialize(request, InitRequest.class);
        } catch (ASAPException e) {
            throw new ASAPException(102);
        }
        String pem = initRequest.getPem();
        if (!lastVerificationPem.isEmpty() && pem.equals(lastVerificationPem) && lastVerificationClientCertificates != null) {
            return lastVerificationClientCertificates;
        }
        List<Certificate> certs;
        try {
            Log.v(TAG, "certificatesFromPem");
            certs = X509Utils.certificatesFromPem(pem);
            Log.v(TAG, "checkChainValid");
            X509Utils.checkChainValid(certs);
        } catch (IncompleteCertChainException e) {
            throw new ASAPException(102);
        } catch (IncorrectCertChainException e) {
            throw new ASAPException(101);
        }
        Log.v(TAG, "Finish getCertsFromInitRequest");
        lastVerificationPem = pem;
        lastVerificationClientCertificates = certs;
        return certs;
    }

    @NonNull
    private String[] generateEncAuthRandom() throws ASAPException {

        // 16 bytes give a 32-character hex string.
        byte[] authRandomData = RandomGenerator.generateRandom(16);
        String authRandom = HexUtils.bytesToHexString(authRandomData);

        try {
            if (signer == null) {
                throw new ASAPException(102);
            }
            byte[] encryptedAuthRandom = signer.encrypt(authRandomData, clientCertificates.get(0));
            String encAuthRandom = HexUtils.bytesToHexString(encryptedAuthRandom);
            return new String[]{authRandom, encAuthRandom};
        } catch (ASAPException e) {
            throw new ASAPException(102);
        }
    }

    /**
     * Never throws. Each part that fails becomes an empty string: the server PEM, the signature,
     * or the whole response body. A failed body yields an empty byte array. The head echoes the
     * client's auth and id under the INIT state.
     */
    private byte[] createInitResponse(RequestWrapper<?> request, String encryptedAuthRandom, int respCode) {
        Log.v(TAG, "Start createInitResponse");
        Head head = new Head("0.2.5", request.getHead().getAuth(), ExchangeState.INIT, request.getHead().getId());

        Log.v(TAG, "pemFromCertificates");
        String serverPem = "";
        try {
            if (serverCertificates != null) {
                serverPem = X509Utils.pemFromCertificates(serverCertificates);
            }
        } catch (ASAPException e) {
            serverPem = "";
        }

        InitResponse response = new InitResponse(serverPem, encryptedAuthRandom);

        String signatureString = "";
        Log.v(TAG, "create sign");
        try {
            if (signer != null) {
                // The server signs the same decoded init random that the client signed, so the
                // client can check it with the server certificates sent in the PEM.
                byte[] signature = signer.sign(HexUtils.hexStringToByteArray(request.getHead().getAuth()));
                signatureString = HexUtils.bytesToHexString(signature);
            }
        } catch (ASAPException e) {
            signatureString = "";
        }

        ResponseTail tail = new ResponseTail(signatureString, respCode, "");
        String responseString = "";
        try {
            responseString = request.getResponseWrapper(head, response, tail).toXmlString();
        } catch (ASAPException e) {
            responseString = "";
        }
        Log.v(TAG, "Finish createInitResponse");
        // Encoded with the platform default charset.
        return responseString.getBytes();
    }


}
