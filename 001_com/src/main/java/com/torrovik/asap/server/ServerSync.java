/*
 * Runs the server side of a request protocol as a process-wide singleton: raw requests are
 * de-duplicated by their bytes and queued onto one background looper, then sent to a handler
 * chosen by the request header's state (INIT, AUTH, XCHG, GETDATAEXCHANGE or SETDATAEXCHANGE).
 * INIT stores a client record keyed by an encrypted auth random. AUTH finds that record, and on
 * success maps an encrypted exchange random to it. XCHG and the two data-exchange states look the
 * client up by that exchange random and check that its init and auth are still within their
 * lifetimes. Every handler replies through the configured transport, and a repeated request id
 * within a session gets its cached response again.
 */
package com.torrovik.asap.server;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.DefaultAndroidTransport;
import com.torrovik.asap.DefaultSignerV2;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.SetDataExchangeRequest;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.crypto.RSAUtils;
import com.torrovik.asap.utils.crypto.X509Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * Callers must set a signer, a certificate chain and a transport before requests arrive, because
 * the handlers read these fields each time they run and call transport.send with no null check.
 */
public class ServerSync {
    /**
     * 28800000 ms is 8 hours (8 × 3600 × 1000); once a client's last init or auth time is further
     * back than this, the client is asked to init or auth again.
     */
    private final static long INIT_LIFETIME = 28800000L;
    private final static long AUTH_LIFETIME = 28800000L;

    /**
     * Created lazily by getInstance, with no synchronization around the check.
     */
    private static ServerSync ourInstance = null;


    private List<Certificate> serverCertificates;
    private RSAPrivateKey privateKey;
    private ASAPSigner signer;
    /**
     * Every posted request and the session-map clearing in reset run on this thread's looper, so
     * they run one at a time, in the order they were posted.
     */
    private final HandlerThread thread = new HandlerThread("queue_snc");

    private HostCommandExecuter hostCommandExecuter;

    /**
     * The context is used only when the first instance is built; later calls return the existing
     * instance whatever context they pass.
     */
    public static ServerSync getInstance(final Context context) {
        if (ourInstance == null) {
            ourInstance = new ServerSync(context);
        }
        return ourInstance;
    }

    /**
     * Parses a PEM private key and wraps it in a DefaultSignerV2, replacing any signer set before;
     * the helpers receive the new signer on the next request they handle.
     */
    public void setPrivateKey(@NonNull final String key) throws IncorrectKeyException {
        this.privateKey = RSAUtils.privateKeyFromPem(key);
        this.signer = new DefaultSignerV2(privateKey);
    }

    /**
     * Clears any key parsed by setPrivateKey so that the stored key field never lingers beside a
     * signer it doesn't back.
     */
    public void setSigner(@NonNull final ASAPSigner signerImplementation) {
        signer = signerImplementation;
        privateKey = null;
    }

    private String clientVersion;
    private String clientASAPVersion;

    /**
     * These strings are passed on to the exchange and data-exchange helpers with each request.
     */
    public void setClientVersions(String version, String asapVersion){
        clientVersion = version;
        clientASAPVersion = asapVersion;        
    }
    
    
    
    /**
     * The parsed list is given to the init helper, and to the auth helper until the client's own
     * certificates replace it; clear() empties this same list.
     */
    public void setCertChain(@NonNull final String chain) throws IncorrectCertChainException {
        serverCertificates = X509Utils.certificatesFromPem(chain);
    }


    private ASAPTransport transport;


    public void setTransport(final ASAPTransport transport) {
        this.transport = transport;
    }


    public void setHostCommandExecuter(HostCommandExecuter hostCommandExecuter) {
        this.hostCommandExecuter = hostCommandExecuter;
    }


    // Hex of raw request data currently queued, used to drop duplicates
    private HashSet<String> requests = new HashSet<>();

    /**
     * Guarded by lock; set to true in the constructor, so start() must be called once before it
     * takes a receiver.
     */
    private boolean stopped;

    /**
     * Handed to the exchange helper for each XCHG request; it stays null until start() runs.
     */
    private RequestReceiver requestReceiver;


    /**
     * Does nothing if already running, so a second start() call doesn't replace the receiver;
     * restart() clears the flag without touching the receiver.
     */
    public void start(final RequestReceiver receiver) {
        if (!stopped()) return;
        synchronized (lock) {
            stopped = false;
        }
        requestReceiver = receiver;
    }

    public void restart() {
        synchronized (lock) {
            stopped = false;
        }
    }

    public void stop() {
        synchronized (lock) {
            stopped = true;
        }
    }

    public boolean stopped() {
        synchronized (lock) {
            return stopped;
        }
    }

    /**
     * Also empties the certificate list in place, so later INIT requests see an empty chain until
     * setCertChain is called again.
     */
    public void clear() {
        reset();
        if (serverCertificates != null) serverCertificates.clear();
    }

    /**
     * The pending-request set is cleared at once, but the session maps are cleared only after
     * every request already queued on the looper has run.
     */
    public void reset() {
        synchronized (stateLock) {
            requests.clear();
        }
        // The session maps are used only on the "queue_snc" looper, so they are cleared there.
        new Handler(thread.getLooper()).post(() -> {
            initAuthToEncAuthRandom.clear();
            encAuthRandomToClientData.clear();
            encXchgRandomToClientData.clear();
            encXchgRandomToEncAuthRandom.clear();
        });
    }


    /**
     * The header's state selects a single handler; a state outside these five produces no reply.
     */
    private void processingRequest(final Context context, final RequestWrapper<?> wrapper) throws ASAPException {
        // For intent transport, the transport gets the request's XML as client data before any
        // handler sends its response.
        if (ASAPConfig.getTransportType() == ASAPTransport.Type.INTENT && transport instanceof DefaultAndroidTransport) {
            ((DefaultAndroidTransport) transport).setClientData(wrapper.toXmlString().getBytes());
        }
        switch (wrapper.getHead().getState()) {
            case INIT: {
                processingInit(context, wrapper);
                break;
            }

            case AUTH: {
                processingAuth(context, wrapper);
                break;
            }

            case XCHG: {
                processingXchg(context, wrapper);
                break;
            }

            case GETDATAEXCHANGE: {
                processingGetDataExchange(context, wrapper);
                break;
            }

            case SETDATAEXCHANGE: {
                processingSetDataExchange(context, wrapper);
                break;
            }
        }
    }



    /**
     * Entry point from the transport: it returns at once, and the request is handled later on the
     * queue_snc looper.
     */
    public void processingRequest(final Context context, final byte[] data, final RequestWrapper<?> wrapper) throws ASAPException {
        // The hex text of the raw bytes is the duplicate key. For example, if the same bytes
        // arrive twice while the first copy is still queued, add() returns false for the second
        // copy and it is dropped with no reply.
        String hexString = HexUtils.bytesToHexString(data);
        final boolean added;
        synchronized (stateLock) {
            added = requests.add(hexString);
        }
        if (added) {

            final Handler handler = new Handler(thread.getLooper());
            // The key is removed only after the handler returns normally; if an ASAPException is
            // thrown, the key stays in the set, and identical bytes are ignored until reset() or
            // clear().
            handler.post(() -> {
                try {
                    processingRequest(context, wrapper);
                    synchronized (stateLock) {
                        requests.remove(hexString);
                    }
                } catch (ASAPException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Sends the host's pending input to the client. The order of checks is fixed: no host
     * executor, header error, expired init, expired auth, no pending input, then request error;
     * each one short-circuits with its own reply.
     */
    private void processingGetDataExchange(final Context context, @NonNull final RequestWrapper<?> wrapper) {
        if (hostCommandExecuter == null) {
            transport.send(context, dataExchangeHelper.createNotNeedExchange(wrapper).getBytes());
            return;
        }

        dataExchangeHelper.clear();
        dataExchangeHelper.setSigner(this.signer);
        dataExchangeHelper.setIsGetData(true);
        dataExchangeHelper.checkHeader(wrapper);
        if (dataExchangeHelper.getLastError() != 0) {
            transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }

        // For this state the header's auth field holds the encrypted exchange random that
        // processingAuth recorded; an unknown value gives a null auth key, and initActual then
        // fails, so the client is told to init.
        final String encXchgRandom = wrapper.getHead().getAuth();
        final ClientData clientData = encXchgRandomToClientData.get(encXchgRandom);
        final String encAuthRandom = encXchgRandomToEncAuthRandom.get(encXchgRandom);

        if (!initActual(encAuthRandom)) {
            transport.send(context, dataExchangeHelper.createNeedInitResponse(wrapper).getBytes());
            return;
        }

        if (!authActual(encAuthRandom)) {
            transport.send(context, dataExchangeHelper.createNeedAuthResponse(wrapper).getBytes());
            return;
        }

        // With nothing pending from the host, the client is told no exchange is needed instead of
        // getting an empty payload.
        if (hostCommandExecuter.getDataIn() == null) {
            transport.send(context, dataExchangeHelper.createNotNeedExchange(wrapper).getBytes());
            return;
        }

        // The client's exchange random must be set before checkRequest, which checks the request
        // against it.
        dataExchangeHelper.setXchgRandom(clientData.getXchgRandom());
        dataExchangeHelper.checkRequest(wrapper);
        if (dataExchangeHelper.getLastError() != 0) {
            transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }

        // The switch below has no action for any error code, so the helper's result is sent
        // whether it succeeded or not.
        dataExchangeHelper.dataExchange(context, wrapper, hostCommandExecuter.getDataIn(), clientVersion);
        final DataExchangeHelper.DataExchangeResult result = dataExchangeHelper.getLastResult();
        switch (dataExchangeHelper.getLastError()) {
            case 0:

                break;
        }
        transport.send(context, result.getResponseWrapper().getBytes());
    }

    /**
     * Takes data from the client for the host. It runs the same header, session and request checks
     * as the get path, but passes no host input to the helper.
     */
    private void processingSetDataExchange(final Context context, @NonNull final RequestWrapper<?> wrapper) {

        if (hostCommandExecuter == null) {
            transport.send(context, dataExchangeHelper.createNotNeedExchange(wrapper).getBytes());
            return;
        }

        dataExchangeHelper.clear();
        dataExchangeHelper.setSigner(this.signer);
        dataExchangeHelper.setIsGetData(false);
        dataExchangeHelper.checkHeader(wrapper);
        if (dataExchangeHelper.getLastError() != 0) {
            transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }

        final String encXchgRandom = wrapper.getHead().getAuth();
        final ClientData clientData = encXchgRandomToClientData.get(encXchgRandom);
        final String encAuthRandom = encXchgRandomToEncAuthRandom.get(encXchgRandom);

        if (!initActual(encAuthRandom)) {
            transport.send(context, dataExchangeHelper.createNeedInitResponse(wrapper).getBytes());
            return;
        }

        if (!authActual(encAuthRandom)) {
            transport.send(context, dataExchangeHelper.createNeedAuthResponse(wrapper).getBytes());
            return;
        }

        dataExchangeHelper.setXchgRandom(clientData.getXchgRandom());
        dataExchangeHelper.checkRequest(wrapper);
        if (dataExchangeHelper.getLastError() != 0) {
            transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }

        // The helper is given null input because in this direction the data comes from the request
        // itself.
        dataExchangeHelper.dataExchange(context, wrapper, null, clientVersion);
        final DataExchangeHelper.DataExchangeResult result = dataExchangeHelper.getLastResult();
        switch (dataExchangeHelper.getLastError()) {
            case 0:

                break;
        }

        // Parsing runs after the helper has built its response; a parse failure sends an error
        // response carrying the exception's code instead of the helper's result.
        SetDataExchangeRequest request = null;
        try {
            request = new FieldsDeserializer().deserialize(wrapper, SetDataExchangeRequest.class);
        } catch (ASAPException e) {
            transport.send(context, dataExchangeHelper.createDataExchangeResponse(wrapper, null, e.getCode()).getBytes());
            return;
        }

        // The reply goes out before the client's HTTP data and error are handed to the host
        // executor as outgoing data.
        transport.send(context, result.getResponseWrapper().getBytes());
        if (request != null) {
            hostCommandExecuter.setDataOut(new HostData(
                    "", "", "",  request.getHttpDataBytes(), request.getHttpError()
            ));
        }

    }

    /**
     * Starts a session: it checks the request against the server chain and the signer, then either
     * replays the cached init reply or runs a new init and records the client.
     */
    private void processingInit(final Context context, @NonNull final RequestWrapper<?> wrapper) {
        Log.d("asap !!!!!!!!", "processingInit");

        initHelper.clear();
        initHelper.setServerCertificates(serverCertificates);
        initHelper.setSigner(this.signer);

        initHelper.checkRequest(wrapper);
        if (initHelper.getLastError() != 0) {
            transport.send(context, initHelper.getLastResult().initResponse);
            return;
        }

        // For INIT the header's auth field is the client's init random, the key into
        // initAuthToEncAuthRandom.
        final String initRandom = wrapper.getHead().getAuth();
        String encAuthRandom = initAuthToEncAuthRandom.get(wrapper.getHead().getAuth());
        // A repeated init with the same id gets the cached response
        if (!(initCompleted(initRandom) && initActual(encAuthRandom) && (wrapper.getHead().getId().compareToIgnoreCase((encAuthRandomToClientData.get(encAuthRandom)).getLastInitId()) == 0))) {
            initHelper.processInit(wrapper);
        } else {

            transport.send(context, (encAuthRandomToClientData.get(encAuthRandom)).getLastInitResponse());
            return;
        }
        final InitHelper.InitResult result = initHelper.getLastResult();
        switch (initHelper.getLastError()) {
            case 0: {
                // Only a successful init adds map entries; on error the helper's response is sent
                // and nothing is stored.
                initAuthToEncAuthRandom.put(result.initRandom, result.encryptedAuthRandom);
                encAuthRandomToClientData.put(result.encryptedAuthRandom, result.clientData);
                break;
            }
        }
        transport.send(context, result.initResponse);
    }

    /**
     * Checks the client's signature against its stored certificates and auth random. A repeated id
     * replays the last auth reply, and a success opens an exchange session keyed by a new
     * encrypted exchange random.
     */
    private void processingAuth(final Context context, final RequestWrapper<?> wrapper) {

        authHelper.clear();

        authHelper.setSigner(this.signer);

        // The server chain is set only for the header check; after the client is found, its own
        // certificates replace it before checkRequest.
        authHelper.setClientCertificates(serverCertificates);

        authHelper.checkHeader(wrapper);
        if (authHelper.getLastError() != 0) {
            transport.send(context, authHelper.getLastResult().authResponse);
            return;
        }

        // For AUTH the header's auth field is the encrypted auth random created by init.
        final String encAuthRandom = wrapper.getHead().getAuth();
        if (!initActual(encAuthRandom)) {
            transport.send(context, authHelper.createNeedInitResponse(wrapper));
            return;
        }

        // This can't be null here, because initActual just returned true for the same key.
        final ClientData clientData = encAuthRandomToClientData.get(encAuthRandom);

        authHelper.setClientCertificates(clientData.getCertificates());
        authHelper.setAuthRandom(clientData.getAuthRandom());

        authHelper.checkRequest(wrapper);
        if (authHelper.getLastError() != 0) {
            transport.send(context, authHelper.getLastResult().authResponse);
            return;
        }

        // Runs after checkRequest, so a replayed auth reply is sent only for a request that passes
        // verification.
        if ((authActual(encAuthRandom) && (wrapper.getHead().getId().compareToIgnoreCase(clientData.getLastAuthId()) == 0))) {
            transport.send(context, clientData.getLastAuthResponse());
            return;
        }

        authHelper.processAuth(wrapper);
        final AuthHelper.AuthResult result = authHelper.getLastResult();
        switch (authHelper.getLastError()) {
            case 0: {
                clientData.setLastAuthResponse(result.authResponse);
                clientData.setLastAuth(System.currentTimeMillis());
                clientData.setLastAuthId(wrapper.getHead().getId());
                clientData.setXchgRandom(result.xchgRandom);
                // Both maps point at the same client record. Exchange randoms from earlier auths
                // stay in them until reset(), so they still resolve while the auth time is fresh.
                encXchgRandomToClientData.put(result.encryptedXchgRandom, clientData);
                encXchgRandomToEncAuthRandom.put(result.encryptedXchgRandom, encAuthRandom);
                break;
            }
        }

        transport.send(context, result.authResponse);
    }

    /**
     * Handles the main exchange request. Before it runs, pending host input takes precedence: the
     * client is told to run a data exchange first.
     */
    private void processingXchg(final Context context, final RequestWrapper<?> wrapper) {
        xchgHelper.clear();
        xchgHelper.setSigner(this.signer);

        xchgHelper.checkHeader(wrapper);
        if (xchgHelper.getLastError() != 0) {
            transport.send(context, xchgHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }

        final String encXchgRandom = wrapper.getHead().getAuth();
        final ClientData clientData = encXchgRandomToClientData.get(encXchgRandom);
        final String encAuthRandom = encXchgRandomToEncAuthRandom.get(encXchgRandom);


        if (!initActual(encAuthRandom)) {
            transport.send(context, xchgHelper.createNeedInitResponse(wrapper).getBytes());
            return;
        }


        if (!authActual(encAuthRandom)) {
            transport.send(context, xchgHelper.createNeedAuthResponse(wrapper).getBytes());
            return;
        }


        if (hostCommandExecuter != null) {
            final HostData dataIn = hostCommandExecuter.getDataIn();
            if (dataIn != null) {
                transport.send(context, xchgHelper.createNeedExchange(wrapper).getBytes());
                return;
            }
        }

        xchgHelper.setXchgRandom(clientData.getXchgRandom());
        xchgHelper.checkRequest(wrapper);
        if (xchgHelper.getLastError() != 0) {
            transport.send(context, xchgHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }

        // Replays only when a response is cached and the id matches the last handled request id;
        // responseActual applies no time limit of its own.
        if ((responseActual(encXchgRandom) && (wrapper.getHead().getId().compareToIgnoreCase(clientData.getLastRequestId()) == 0))) {
            transport.send(context, clientData.getLastResponse().getBytes());
            return;
        }


        // Only a successful exchange updates the cached response and request id; on error the
        // helper's response is sent, but the cache keeps the previous reply.
        xchgHelper.xchg(context, wrapper, requestReceiver, clientVersion, clientASAPVersion);
        final XchgHelper.XchgResult result = xchgHelper.getLastResult();
        switch (xchgHelper.getLastError()) {
            case 0: {
                clientData.setLastResponse(result.getResponseWrapper());
                clientData.setLastRequestId(wrapper.getHead().getId());
                break;
            }
        }




        transport.send(context, result.getResponseWrapper().getBytes());
    }

    /**
     * Guards only the stopped flag.
     */
    private final Object lock = new Object();

    /**
     * Guards only the pending-request set, which the caller's thread and the looper thread both
     * use.
     */
    private final Object stateLock = new Object();

    /**
     * Maps an init random to the encrypted auth random made by a successful init; it is read and
     * written only on the looper.
     */
    private final HashMap<String, String> initAuthToEncAuthRandom = new HashMap<>();

    /**
     * True only if the init random maps to an auth key that still has a client record; it doesn't
     * check the age of the record.
     */
    private boolean initCompleted(String initRandom) {
        final String encAuthRandom = initAuthToEncAuthRandom.get(initRandom);
        return (encAuthRandom != null) && (encAuthRandomToClientData.containsKey(encAuthRandom));
    }

    /**
     * A null or unknown key returns false. The bound is inclusive: with lastInit = 1,000,000 the
     * init is still current at time 29,800,000 and expires at 29,800,001.
     */
    private boolean initActual(String encAuthRandom) {
        final ClientData clientData = encAuthRandomToClientData.get(encAuthRandom);
        if (clientData != null) {
            return (System.currentTimeMillis() - clientData.getLastInit()) <= INIT_LIFETIME;
        }
        return false;
    }

    /**
     * Same inclusive 8-hour test as initActual, but measured from the client's last auth time; a
     * missing or null record counts as expired.
     */
    private boolean authActual(String encAuthRandom) {
        if (encAuthRandomToClientData.containsKey(encAuthRandom)) {
            final ClientData clientData = encAuthRandomToClientData.get(encAuthRandom);
            if (clientData != null)
                return (System.currentTimeMillis() - clientData.getLastAuth()) <= AUTH_LIFETIME;
        }
        return false;
    }

    /**
     * True if a response has ever been cached for this exchange key.
     */
    private boolean responseActual(String encXchgRandom ) {
        final ClientData clientData = encXchgRandomToClientData.get(encXchgRandom);
        return (clientData != null) && (clientData.getLastResponse() != null);
    }

    /**
     * Client records keyed by encrypted auth random; entries are removed only by reset() or
     * clear().
     */
    private final HashMap<String, ClientData> encAuthRandomToClientData = new HashMap<>();
    private final HashMap<String, ClientData> encXchgRandomToClientData = new HashMap<>();
    /**
     * Links each exchange key back to its auth key, so the data-exchange and exchange handlers can
     * check init and auth age.
     */
    private final HashMap<String, String> encXchgRandomToEncAuthRandom = new HashMap<>();

    private final InitHelper initHelper;
    private final AuthHelper authHelper;
    private final XchgHelper xchgHelper;
    private final DataExchangeHelper dataExchangeHelper;

    /**
     * Private so that getInstance is the only way to get an instance; it starts the looper thread
     * that every queued request needs.
     */
    private ServerSync(final Context context) {
        stopped = true;
        // The thread must be started before any Handler is built on its looper, because
        // getLooper() waits for a started thread.
        thread.start();

        initHelper = new InitHelper();
        authHelper = new AuthHelper();
        xchgHelper = new XchgHelper();
        dataExchangeHelper = new DataExchangeHelper();
    }
}
