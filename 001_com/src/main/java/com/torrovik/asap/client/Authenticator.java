/*
 * Runs the AUTH step of the client protocol. It builds a signed XML request that carries the auth
 * random encrypted with the server's RSA key and sends it through a ResponseWaiter. It then
 * validates the reply and decrypts the exchange random that Exchanger and GetDataExchanger later
 * use. auth is the entry point: it calls createRequest, which uses getAuthRandomEncServerPubKey,
 * and then checkResponse, which uses checkSign. The request id is taken once in the constructor,
 * so every call on one instance sends and expects that same id.
 */
package com.torrovik.asap.client;

import android.content.Context;

import androidx.annotation.NonNull;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.client.exception.AuthException;
import com.torrovik.asap.client.exception.NeedInitException;
import com.torrovik.asap.client.exception.NotSuccessResponseException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.protocol.AuthRequest;
import com.torrovik.asap.protocol.AuthResponse;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;
import com.torrovik.asap.utils.crypto.RSAUtils;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

class Authenticator<T extends IField> {
    private static final String TAG = Authenticator.class.getCanonicalName();
    /**
     * Fixed timeout handed to this class's ResponseWaiter; Exchanger and GetDataExchanger take
     * theirs from their callers instead.
     */
    public static final long TIMEOUT_ITERATION = 60_000;

    /**
     * Result of a successful AUTH: the decrypted exchange random as hex, which later requests pass
     * as the first argument to signer.md5 and signer.verifyMD5, and the still-encrypted hex value
     * that later request heads carry and later replies must echo.
     */
    static class AuthData {
        private final String xchgRandom;
        private final String xchgRandEncClientPubKey;

        AuthData(String xchgRandom, String xchgRandEncClientPubKey) {
            this.xchgRandom = xchgRandom;
            this.xchgRandEncClientPubKey = xchgRandEncClientPubKey;
        }

        String getXchgRandom() {
            return xchgRandom;
        }

        String getXchgRandEncClientPubKey() {
            return xchgRandEncClientPubKey;
        }
    }

    private final Context context;
    private final String id;

    private final ResponseWaiter<T> responseWaiter;
    /**
     * Used by createRequest and checkSign; the decryption in checkResponse uses the signer passed
     * to auth instead, so the two can differ.
     */
    private final ASAPSigner signer;

    Authenticator(@NonNull Context context, ASAPSigner signer) {
        this.context = context;
        // Each Authenticator consumes and persists a fresh counter value; checkResponse requires
        // the reply head to echo it.
        id = CreateID.next(this.context);
        responseWaiter = new ResponseWaiter<>(TIMEOUT_ITERATION);

        this.signer = signer;
    }

    public void stop() {
        responseWaiter.stop();
    }

    @NonNull
    AuthData auth(Initializer.InitData initData, ASAPSigner signer, ASAPTransport transport) throws ASAPException {
        String request = createRequest(initData);
        Log.d(context, TAG, "c -> s (AUTH)");
        Log.v(context, TAG, request);

        // A timeout is only logged here, so response stays null and checkResponse then throws
        // AuthException("Response is null"), whereas the exchangers throw XchgTimeoutException.
        ResponseWrapper<?> response = null;
        try {
            response = responseWaiter.waitResponse(context, request, transport);
        } catch (TimeoutException ignore) {
            Log.v(
                    context,
                    TAG,
                    String.format("Authenticator exchange %d timeout!", responseWaiter.getTimeoutIteration())
            );
        }
        Log.d(context, TAG, "c <- s (AUTH)");
        Log.v(context, TAG, response == null ? "null" : response.toXmlString());
        return checkResponse(response, initData, signer);
    }

    private String createRequest(Initializer.InitData initData) throws ASAPException {
        // The exchange random does not exist yet, so this request is keyed with the auth random
        // from Initializer.
        String xchgRandom = initData.getAuthRandom();
        String authRandomEncodedServerPubKey = getAuthRandomEncServerPubKey(initData);

        // The head echoes the auth random as already encrypted for the client key, together with
        // the AUTH state and this instance's id.
        Head head = new Head(
                "0.2.5:2.1",
                initData.getAuthRandEncClientPubKey(),
                ExchangeState.AUTH,
                id
        );

        Body<T> body = new Body<>(
                new FieldsSerializer().serialize(
                        new AuthRequest(authRandomEncodedServerPubKey)
                )
        );

        Tail tail = new Tail("");

        RequestWrapper<T> request = new RequestWrapper<>(head, body, tail);

        // The digest is taken over xmlBody while the tail's sign is still empty, keyed with the
        // auth random, then stored in the tail as hex; checkSign verifies replies the same way.
        byte[] sign = signer.md5(xchgRandom, request.xmlBody());
        request.getTail().setSign(HexUtils.bytesToHexString(sign));

        return request.toXmlString();
    }

    private String getAuthRandomEncServerPubKey(Initializer.InitData initData) throws ASAPException {
        // The auth random arrives as hex and is decoded to raw bytes for RSA encryption.
        byte[] authRandom = HexUtils.hexStringToByteArray(initData.getAuthRandom());
        //для шифрования используется только первый серт
        Certificate cerfCert = initData.getServerCertificates().get(0);
        SubjectPublicKeyInfo publicKeyInfo = cerfCert.getSubjectPublicKeyInfo();
        RSAPublicKey key = null;
        try {
            // The certificate's subject public key bits hold a DER-encoded PKCS#1 RSAPublicKey
            // sequence (modulus and exponent), which is parsed here.
            key = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(publicKeyInfo.getPublicKeyData().getBytes()));
        } catch (IOException ignore) {
        }

        byte[] encAuthRandom = RSAUtils.encryptByPublicKey(key, authRandom);
        return HexUtils.bytesToHexString(encAuthRandom);
    }

    private AuthData checkResponse(ResponseWrapper<?> response, Initializer.InitData initData, ASAPSigner signer) throws ASAPException {
        if (response == null) {
            throw new AuthException("Response is null");
        }
        if (response.getHead() == null || response.getTail() == null) {
            throw new AuthException("Response head or tail empty");
        }
        // The tail error code selects the outcome: 0 continues with the checks below, 100 becomes
        // NeedInitException, and any other code becomes NotSuccessResponseException carrying the
        // code.
        switch (response.getTail().getError()) {
            case 0:
                // The reply must echo the same encrypted auth random that the request put in its
                // head, which ties it to this handshake.
                if (!initData.getAuthRandEncClientPubKey().equals(response.getHead().getAuth())) {
                    throw new AuthException("EncryptedAuthRandom not equals");
                }
                // The id comparison ignores case, and the reply must carry the id this instance
                // took at construction.
                if (id.compareToIgnoreCase(response.getHead().getId()) != 0) {
                    throw new AuthException("Ids not equals");
                }
                // The sign is verified with the auth random before the body is deserialized, so a
                // body whose sign fails is never parsed.
                checkSign(initData.getAuthRandom(), response);
                AuthResponse authResponse = new FieldsDeserializer().deserialize(response, AuthResponse.class);
                String encryptedXchgRandom = authResponse.getEncryptedXchgRandom();
                if (encryptedXchgRandom == null || encryptedXchgRandom.isEmpty()) {
                    throw new AuthException("EncryptedXchgRandom is null or empty");
                }
                // The server sends the exchange random encrypted and hex-encoded; it is decrypted
                // to raw bytes and re-encoded as hex, and AuthData also keeps the encrypted hex
                // for later heads.
                byte[] xchgRandom = signer.decrypt(HexUtils.hexStringToByteArray(encryptedXchgRandom));
                return new AuthData(HexUtils.bytesToHexString(xchgRandom), encryptedXchgRandom);
            case 100:
                throw new NeedInitException();
            default:
                throw new NotSuccessResponseException(
                        String.format(
                                "Auth not successful, response code = %d",
                                response.getTail().getError()
                        )
                );
        }
    }

    private void checkSign(String xchgRandom, ResponseWrapper<?> response) throws ASAPException {
        String sign = response.getTail().getSign();
        // A missing or empty sign is rejected before verifyMD5 is ever called.
        if (sign == null || sign.isEmpty()) {
            throw new AuthException("Response sign empty");
        }
        boolean verify = signer.verifyMD5(xchgRandom, response.xmlBody(), sign);
        if (!verify) {
            throw new AuthException("Response sign incorrect");
        }
    }
}
