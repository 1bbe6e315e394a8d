/*
 * Runs the INIT step of the exchange by building a signed XML request with the client certificate
 * chain and a fresh random, sending it through a transport with repeated short waits, then
 * validating the reply. init calls createRequest, retries through ResponseWaiter and passes the
 * reply to checkResponse, which uses getServerCertificates and checkSign. The id fixed per
 * instance ties request and reply together. The outcome is returned as InitData for the caller's
 * later steps.
 */
package com.torrovik.asap.client;

import android.content.Context;

import androidx.annotation.NonNull;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.client.exception.InitException;
import com.torrovik.asap.client.exception.NotSuccessResponseException;
import com.torrovik.asap.client.exception.NullInitException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.IncompleteCertChainException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.InitRequest;
import com.torrovik.asap.protocol.InitResponse;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;
import com.torrovik.asap.utils.RandomGenerator;
import com.torrovik.asap.utils.crypto.X509Utils;

import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;

class Initializer<T extends IField> {

    /**
     * Total budget in milliseconds for the retry loop in init; once the loop counter reaches this
     * value after a timeout, init gives up.
     */
    public static final long INIT_TIMEOUT = 60000;

    /**
     * Per-attempt wait in milliseconds, given to ResponseWaiter and also used as the loop
     * counter's step.
     */
    public static final long INIT_TIK = 2000;

    private static final String TAG = Initializer.class.getCanonicalName();

    private final Context context;

    /**
     * Generated once per instance and sent in the request head; checkResponse rejects a reply
     * whose head id differs, ignoring case.
     */
    private final String id;

    private ResponseWaiter<T> responseWaiter;

    Initializer(@NonNull Context context) {
        this.context = context;
        this.id = CreateID.next(this.context);
        this.responseWaiter = new ResponseWaiter<>(INIT_TIK);
    }

    /**
     * Returns validated INIT data, or throws TimeoutException when every attempt timed out, or
     * another ASAPException from request building or checkResponse.
     */
    @NonNull
    InitData init(List<org.bouncycastle.asn1.x509.Certificate> clientCertificates, ASAPSigner signer, ASAPTransport asapTransport) throws ASAPException {
        String requestXml = createRequest(clientCertificates, signer);
        Log.d(context, TAG, "c -> s (INIT)");
        Log.v(context, TAG, requestXml);
        ResponseWrapper<T> responseWrapper = null;
        boolean timeoutIsOut = false;
        // Retry in INIT_TIK steps until a response arrives or INIT_TIMEOUT has elapsed
        for (int timeout = (int) INIT_TIK; !timeoutIsOut; timeout += INIT_TIK) {
            try {
                responseWrapper = responseWaiter.waitResponse(context, requestXml, asapTransport);
                // Any returned value ends the loop, including null when the transport gave no
                // bytes; checkResponse then turns that null into NullInitException.
                break;
            } catch (TimeoutException e) {
                // The counter starts at 2000 and grows by 2000 per timeout, so at most 30 attempts
                // run (2000 through 60000) before timeoutIsOut ends the loop; each attempt itself
                // passes INIT_TIK to the transport.
                if (timeout >= INIT_TIMEOUT)
                    timeoutIsOut = true;
            }
        }
        Log.d(context, TAG, "c <- s (INIT)");
        Log.v(context, TAG, responseWrapper == null ? "responseWrapper: null" : "responseWrapper: " + responseWrapper.toXmlString());
        // Set only when every attempt threw TimeoutException, in which case responseWrapper is
        // still null.
        if (timeoutIsOut) {
            Log.v(context, TAG, String.format("Initializer exchange %d timeout!", Initializer.INIT_TIMEOUT));
            throw new TimeoutException();
        }
        return checkResponse(responseWrapper, signer);
    }

    public void stop() {
        responseWaiter.stop();
    }

    private String createRequest(List<org.bouncycastle.asn1.x509.Certificate> clientCertificates, ASAPSigner signer) throws ASAPException {
        // The 16 random bytes become a 32-character hex string in the head's auth field, while the
        // tail carries the signer's signature over the raw bytes.
        byte[] random = RandomGenerator.generateRandom(16);
        String authRandom = HexUtils.bytesToHexString(random);
        String pem = X509Utils.pemFromCertificates(clientCertificates);
        Head head = new Head("0.2.5:2.1", authRandom, ExchangeState.INIT, id);
        Body<T> body = new Body<>(new FieldsSerializer().serialize(new InitRequest(pem)));
        Tail tail = new Tail(HexUtils.bytesToHexString(signer.sign(random)));
        RequestWrapper<T> requestWrapper = new RequestWrapper<>(head, body, tail);
        return requestWrapper.toXmlString();
    }

    /**
     * Checks run in a fixed order: null, missing head or tail, non-zero error code, id mismatch,
     * certificate chain, signature, and only then decryption of the random. The signature check
     * needs the parsed chain, so it cannot move before getServerCertificates.
     */
    private InitData checkResponse(ResponseWrapper<T> responseWrapper, ASAPSigner signer) throws ASAPException {
        if (responseWrapper == null)
            throw new NullInitException("Response is null");
        if (responseWrapper.getHead() == null || responseWrapper.getTail() == null)
            throw new InitException("Response head or tail empty");
        if (responseWrapper.getTail().getError() != 0)
            throw new NotSuccessResponseException(String.format("Init not successful, response code = %d", responseWrapper.getTail().getError()));
        if (id.compareToIgnoreCase(responseWrapper.getHead().getId()) != 0)
            throw new InitException("Ids not equals");
        InitResponse response = new FieldsDeserializer().deserialize(responseWrapper, InitResponse.class);
        List<org.bouncycastle.asn1.x509.Certificate> serverCertificates = getServerCertificates(response.getPem());
        // Verification uses only the first certificate of the parsed chain.
        checkSign(responseWrapper, signer, serverCertificates.get(0));
        String encryptedAuthRandom = response.getEncryptedAuthRandom();
        if ((encryptedAuthRandom == null) || encryptedAuthRandom.isEmpty())
            throw new InitException("EncryptedAuthRandom is null or empty");
        // The server's random arrives as encrypted hex; signer.decrypt yields raw bytes that are
        // re-hexed as authRandom, and the encrypted hex is kept as well.
        String authRandom = HexUtils.bytesToHexString(signer.decrypt(HexUtils.hexStringToByteArray(encryptedAuthRandom)));
        return new InitData(responseWrapper.getHead().getVersion(), authRandom, encryptedAuthRandom, serverCertificates);
    }

    /**
     * Verifies the tail sign against the decoded head auth value; any ASAPException from verify is
     * replaced by an InitException with a fixed message.
     */
    private void checkSign(ResponseWrapper<T> responseWrapper, ASAPSigner signer, org.bouncycastle.asn1.x509.Certificate certificate) throws ASAPException {
        String responseSign = responseWrapper.getTail().getSign();
        String responseAuth = responseWrapper.getHead().getAuth();
        if ((responseSign == null) || responseSign.isEmpty() || (responseAuth == null) || responseAuth.isEmpty())
            throw new InitException("Response sign or auth empty");
        try {
            signer.verify(HexUtils.hexStringToByteArray(responseAuth), HexUtils.hexStringToByteArray(responseSign), certificate);
        } catch (ASAPException e) {
            throw new InitException("Response sign incorrect");
        }
    }

    /**
     * Parses the PEM text and validates the chain; chain exceptions are rethrown as the same type
     * with a fixed message and without the original as cause.
     */
    private List<org.bouncycastle.asn1.x509.Certificate> getServerCertificates(String serverPem) throws ASAPException {
        if (serverPem == null || serverPem.isEmpty())
            throw new IncompleteCertChainException("Server pem is null or empty");
        try {
            List<org.bouncycastle.asn1.x509.Certificate> serverCertificates = X509Utils.certificatesFromPem(serverPem);
            X509Utils.checkChainValid(serverCertificates);
            return serverCertificates;
        } catch (IncompleteCertChainException e) {
            throw new IncompleteCertChainException("Server certificate chain incomplete");
        } catch (IncorrectCertChainException e) {
            throw new IncorrectCertChainException("Server certificate chain incorrect");
        }
    }

    /**
     * Holds the result of init in final fields: server version from the response head, decrypted
     * auth random as hex, the encrypted auth random as received, and the validated server chain.
     */
    static class InitData {
        private final String versionServer;
        private final String authRandom;
        private final String authRandEncClientPubKey;
        private final List<org.bouncycastle.asn1.x509.Certificate> serverCertificates;

        InitData(String versionServer, String authRandom, String authRandEncClientPubKey, List<org.bouncycastle.asn1.x509.Certificate> serverCertificates) {
            this.versionServer = versionServer;
            this.authRandom = authRandom;
            this.authRandEncClientPubKey = authRandEncClientPubKey;
            this.serverCertificates = serverCertificates;
        }

        String getVersionServer() {
            return versionServer;
        }

        String getAuthRandom() {
            return authRandom;
        }

        String getAuthRandEncClientPubKey() {
            return authRandEncClientPubKey;
        }

        List<org.bouncycastle.asn1.x509.Certificate> getServerCertificates() {
            return serverCertificates;
        }
    }
}
