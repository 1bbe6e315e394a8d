/*
 * Fronts two protocol servers, a synchronous one and an asynchronous one, behind one process-wide
 * instance, and routes each incoming request to one of them by its version header. The constructor
 * registers processRequest as the transport's receive callback. Each request is parsed, and
 * handleApiVersion maps its "protocol[:client]" version to an API value and pushes the versions to
 * both servers and the signer. The request then goes to ServerSync or ServerAsnc unless that
 * server is stopped. Key, signer, certificate chain and lifecycle calls are forwarded to both
 * servers, and getInstance(Context) must run before any of them because only the constructor sets
 * the server fields.
 */
package com.torrovik.asap.server;

import android.content.Context;

import androidx.annotation.NonNull;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.DefaultSigner;
import com.torrovik.asap.DefaultSignerV2;
import com.torrovik.asap.SignerFactory;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.Wrapper;
import com.torrovik.asap.utils.Log;
import com.torrovik.asap.utils.Preferences;
import com.torrovik.asap.utils.Versions;
import com.torrovik.asap.utils.crypto.RSAUtils;

import java.util.Arrays;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

/**
 * The base class supports ASAP protocol
 * Here the request is checked and sent for processing in part specific to the protocol version
 */
public class ASAPServer {
    private static final String TAG = ASAPServer.class.getCanonicalName();
    static final String VERSION_CLIENT_ASAP_V1 = "2.0";
    static final String VERSION_CLIENT_ASAP_V2 = "2.1";

    /**
     * Threshold protocol version for clients that send no client part: handleApiVersion compares
     * it with the sent protocol version to choose V2 or V1 sync fields.
     */
    static final String PROTOCOL_VERSION_CLIENT_ASAP_ONLY_V2 = "0.2.3";
    static final String protocolVersion = "0.2.5";
    static final String serverVersion = "2.1";
    /**
     * Evaluates to "0.2.5:2.1".
     */
    static final String version = protocolVersion + ":" + serverVersion;
    /**
     * Client versions that Versions.support checks against in handleApiVersion; the empty entry
     * stands for a client that sends an empty client part.
     */
    static final String[] supportClientVer = new String[]{"", VERSION_CLIENT_ASAP_V1, VERSION_CLIENT_ASAP_V2};

    private static ASAPServer ourInstance;
    /**
     * Starts as a DefaultSigner with no key until setPrivateKey or setSigner replaces it;
     * versionProtocolToProcess reads it to forward the client version when it is a SignerFactory.
     */
    private ASAPSigner signer = new DefaultSigner(null);
    private HostCommandExecuter hostCommandExecuter = new HostCommandExecuter();
    /**
     * Static and assigned only in the constructor, so every forwarding method needs
     * getInstance(Context) to have run first.
     */
    private static ServerAsnc srvAsnc = null;
    private static ServerSync srvSync = null;

    /**
     * Read from the configuration when the class loads; updateTransport replaces it.
     */
    private static ASAPTransport transport = ASAPConfig.Server.getTransport();

    /**
     * Creates the instance on the first call; later calls return it and ignore the context.
     */
    public static ASAPServer getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new ASAPServer(context);
        }
        return ourInstance;
    }

    /**
     * Returns null until getInstance(Context) has been called.
     */
    public static ASAPServer getInstance() {
        return ourInstance;
    }

    /**
     * Each server gets the key text first. Then the PEM is parsed into one RSA key that backs both
     * signers of a SignerFactory, keyed by VERSION_RSA_ENCRYPT and VERSION_RSA_SHA1_SIGN, and
     * setSigner hands that factory to both servers. If either server throws IncorrectKeyException,
     * the method stops before the signer is replaced.
     */
    public void setPrivateKey(@NonNull String base64Key) throws IncorrectKeyException {
        srvSync.setPrivateKey(base64Key);
        srvAsnc.setPrivateKey(base64Key);
        RSAPrivateKey key = RSAUtils.privateKeyFromPem(base64Key);
        ASAPSigner factorySigner = new SignerFactory().addSigner(SignerFactory.VERSION_RSA_ENCRYPT, new DefaultSigner(key)).addSigner(SignerFactory.VERSION_RSA_SHA1_SIGN, new DefaultSignerV2(key));
        setSigner(factorySigner);
    }

    /**
     * Keeps the signer here as well, because versionProtocolToProcess needs it to forward client
     * versions.
     */
    public void setSigner(@NonNull ASAPSigner signer) {
        this.signer = signer;
        srvAsnc.setSigner(signer);
        srvSync.setSigner(signer);
    }

    public void setCertChain(@NonNull String base64Chain) throws IncorrectCertChainException {
        srvAsnc.setCertChain(base64Chain);
        srvSync.setCertChain(base64Chain);
    }

    public void start(RequestReceiver requestReceiver) {
        srvAsnc.start(requestReceiver);
        srvSync.start(requestReceiver);
    }

    public void restart() {
        srvAsnc.restart();
        srvSync.restart();
    }

    public void stop() {
        srvAsnc.stop();
        srvSync.stop();
    }

    public void clear() {
        srvAsnc.clear();
        srvSync.clear();
    }

    public void reset() {
        srvAsnc.reset();
        srvSync.reset();
    }

    /**
     * Only stores the LOG_ENABLE flag in preferences; the running servers are not touched.
     */
    public void enableLog(Context context) {
        Preferences.saveDataBoolean(context, "LOG_ENABLE", true);
    }

    public void disableLog(Context context) {
        Preferences.saveDataBoolean(context, "LOG_ENABLE", false);
    }

    /**
     * True only when both servers report stopped.
     */
    public boolean stopped() {
        return srvAsnc.stopped() && srvSync.stopped();
    }

    /**
     * A TWO_POINT transport is left as it is. Otherwise, in this order: both servers are stopped
     * if running, the old transport is stopped, both servers are reset, and the transport is
     * re-read from the configuration. The new transport is then handed to both servers and given
     * processRequest as its receiver.
     */
    public void updateTransport(Context context) {
        ASAPTransport.Type typeTransportFrom = transport.getType();

        if (typeTransportFrom == ASAPTransport.Type.TWO_POINT) {
            return;
        }

        if (!stopped()) {
            stop();
        }

        transport.stop();
        reset();

        transport = ASAPConfig.Server.getTransport();

        Log.i(context, TAG, "update transport from: " + typeTransportFrom.name() + " to: " + (transport != null ? transport.getType().name() : "null"));
        srvAsnc.setTransport(transport);
        srvSync.setTransport(transport);
        transport.receive(context, data -> processRequest(context, data));
    }

    /**
     * Hands the host data to the shared HostCommandExecuter with a limit of 120000 and returns its
     * answer. A null argument returns an ERROR_EXCHANGE_DATA_NULL HostData at once. A null result
     * or an ASAPException from the executor both yield an ERROR_EXCHANGE_TIMEOUT HostData.
     */
    public HostData exchange(Context context, HostData hostData) throws ASAPException {
        if (hostData == null) {
            return new HostData("", "", "", "", HostData.ERROR_EXCHANGE_DATA_NULL);
        }
        Log.i(context, TAG, "exchange data=" + hostData.toString());

        // Both servers are given the same executor on every call, before it runs.
        setHostCommandExecuter();

        HostData result = null;
        try{
            result = hostCommandExecuter.execute(hostData,120000L);
        } catch (ASAPException asapException) {}
        if (result == null) {
            result = new HostData("","","","", HostData.ERROR_EXCHANGE_TIMEOUT);
        }
        Log.i(context, TAG, "return exchange data=" + result.toString());
        return result;
    }

    private void setHostCommandExecuter() {
        srvSync.setHostCommandExecuter(hostCommandExecuter);
        srvAsnc.setHostCommandExecuter(hostCommandExecuter);
    }

    /**
     * The request is parsed once with V2 fields only to read the head version. handleApiVersion
     * runs before any V1 reparse, so Wrapper already carries the chosen version by then. A request
     * for a stopped server is dropped with no reply. An unsupported version raises an
     * ASAPException that is caught here and only printed.
     */
    private void processRequest(Context context, byte[] request) {
        try {
            RequestWrapper<Body.Field_V2> wrapper = RequestWrapper.fromData(request);
            String apiVersion = wrapper.getHead().getVersion();

            switch (handleApiVersion(apiVersion)) {
                case VERSION_SYNC_FIELD_V1:
                    if (srvSync.stopped()) {
                        return;
                    }
                    // V1 requests are parsed again from the raw bytes with V1 field types; the
                    // sync server also receives the raw bytes.
                    RequestWrapper<Body.Field> wrapper_v1 = RequestWrapper.fromData(request);
                    srvSync.processingRequest(context, request, wrapper_v1);
                    break;
                case VERSION_ASNC_FIELD_V1:
                    if (srvAsnc.stopped()) {
                        return;
                    }
                    RequestWrapper<Body.Field> wrapper_2 = RequestWrapper.fromData(request);
                    srvAsnc.processingRequest(context, wrapper_2);
                    break;
                case VERSION_SYNC_FIELD_V2:
                    if (srvSync.stopped()) {
                        return;
                    }
                    srvSync.processingRequest(context, request, wrapper);
                    break;
                case VERSION_ASNC_FIELD_V2:
                    if (srvAsnc.stopped()) {
                        return;
                    }
                    srvAsnc.processingRequest(context, wrapper);
                    break;
                case UNSUPPORTED:
                    throw new ASAPException("No support version ASAP client, required: " + Arrays.asList(supportClientVer) + " presented: " + apiVersion);
            }
        } catch (ASAPException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Splits a non-null "protocol:client" string on colons; only the first two parts are used.
     * With one part the client is treated as sync, and the protocol version alone picks V2 or V1
     * fields. With two or more parts, the client part must pass Versions.support and then picks
     * async V1 or V2. Every non-UNSUPPORTED result is also set on Wrapper. Example: "0.2.5:2.1"
     * gives ASNC_FIELD_V2 when "2.1" is supported, while "0.2.5:" gives one part because
     * String.split drops trailing empty strings.
     */
    public API handleApiVersion(String apiVersion) {
        String[] arrVersions = apiVersion.split(":");

        //if versions is old, (version protocol)
        if (arrVersions.length == 1) {
            // An empty string is recorded as the client version.
            versionProtocolToProcess("", arrVersions[0]);

            //if versions is old, but the protocol version already supports V2 fields
            if (Versions.compare(PROTOCOL_VERSION_CLIENT_ASAP_ONLY_V2,arrVersions[0]) <= 0) {
                Wrapper.setVersion(API.VERSION_SYNC_FIELD_V2);
                return API.VERSION_SYNC_FIELD_V2;
            }
            Wrapper.setVersion(API.VERSION_SYNC_FIELD_V1);
            return API.VERSION_SYNC_FIELD_V1;
        }

        if (!Versions.support(supportClientVer, arrVersions[1])) {
            return API.UNSUPPORTED;
        }

        versionProtocolToProcess(arrVersions[1], arrVersions[0]);

        // An empty client part is reachable only with three or more parts, such as "0.2.5::x",
        // since split drops a trailing empty part.
        if (arrVersions[1].equals("") || arrVersions[1].equals(VERSION_CLIENT_ASAP_V1)) {
            Wrapper.setVersion(API.VERSION_ASNC_FIELD_V1);
            return API.VERSION_ASNC_FIELD_V1;
        } else if (arrVersions[1].equals(VERSION_CLIENT_ASAP_V2)) {
            Wrapper.setVersion(API.VERSION_ASNC_FIELD_V2);
            return API.VERSION_ASNC_FIELD_V2;
        }

        // Reached when the client part passes Versions.support but is neither listed client
        // version.
        return API.UNSUPPORTED;
    }

    /**
     * Restarts both servers, sync first.
     */
    public void hasIdle() {
        srvSync.restart();
        srvAsnc.restart();
    }

    /**
     * Wrapper.createMappers and the server setup run before the receive callback is attached,
     * which is the last step because processRequest uses both server fields.
     */
    private ASAPServer(Context context) {
        Log.i(context, TAG,"===================== NEW ASAP SERVER ======================");
        Log.i(context, TAG,"ASAP versions: library-" + BuildConfig.LIBRARY_VERSION + " protocol-" + protocolVersion + " server-" + serverVersion);
        Log.d(context, TAG, String.format("Transport: %s", transport.getType().name()));
        Wrapper.createMappers();

        srvAsnc = ServerAsnc.getInstance(context);
        srvSync = ServerSync.getInstance(context);

        srvAsnc.setTransport(transport);
        srvSync.setTransport(transport);

        transport.receive(context, data -> processRequest(context, data));
    }


    /**
     * Stores the client and protocol versions in both servers. When the signer is a SignerFactory,
     * it also records the client version on it as the last one requested.
     */
    private void versionProtocolToProcess(String clientVersion, String protocolVersion) {
        srvSync.setClientVersions(clientVersion, protocolVersion);
        srvAsnc.setClientVersions(clientVersion, protocolVersion);

        if (signer != null && signer instanceof SignerFactory) {
            ((SignerFactory) signer).setLastClientVersionRequest(clientVersion);
        }
    }
}
