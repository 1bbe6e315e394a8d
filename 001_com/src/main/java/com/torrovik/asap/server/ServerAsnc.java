/*
 * Runs the server side of a request protocol as one shared instance. Each incoming request is
 * dispatched by its head state, checked through a helper, matched to a client session and answered
 * through the configured transport. INIT and AUTH create sessions that link the client's auth
 * values to a ClientData holding random values, last ids and timestamps, and these sessions expire
 * after a fixed lifetime. An XCHG request is answered at once from a stored result or with a wait
 * reply, while a new one is queued to a background handler thread whose result is stored for the
 * next poll. Data-exchange states pass host data in and out through the HostCommandExecuter.
 */
package com.torrovik.asap.server;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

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
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.SetDataExchangeRequest;
import com.torrovik.asap.protocol.response.WaitResponse;
import com.torrovik.asap.utils.Log;
import com.torrovik.asap.utils.crypto.RSAUtils;
import com.torrovik.asap.utils.crypto.X509Utils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * Holds all session state in memory. The INIT, AUTH, data-exchange and polling methods are
 * synchronized on the instance, and processingXchg locks it in two blocks.
 */
public class ServerAsnc {
    private static final String TAG = ServerAsnc.class.getCanonicalName();

    // Время жизни сессии от init для клента 8 часов
    private static final long INIT_LIFETIME = 8 * 60 * 60 * 1000;
    /**
     * Has the same 8-hour value but is compared against the last AUTH time in authActual, so a
     * session needs a fresh AUTH after that span even while its INIT is still current.
     */
    private static final long AUTH_LIFETIME = INIT_LIFETIME;
    // Singleton
    private static ServerAsnc ourInstance;

    // Fields
    private String clientVersion;
    /**
     * Both versions are passed to the XCHG helper, and clientVersion also goes to data exchange.
     * Both stay null until setClientVersions is called.
     */
    private String clientASAPVersion;

    /**
     * Every reply is sent through this transport, so it must be set before the first request
     * arrives.
     */
    private ASAPTransport transport;
    private List<Certificate> serverCertificates;

    /**
     * Handed to each helper before the helper checks or builds a response. Only setSigner and
     * setPrivateKey assign it.
     */
    private ASAPSigner signer;
    private RSAPrivateKey privateKey;

    /**
     * Holds at most the two most recent new XCHG requests, as addNew enforces. isNew compares
     * against them to tell a fresh request from a repeated poll.
     */
    private ArrayDeque<RequestWrapper<?>> requests = new ArrayDeque<>();

    // Привязки данных сессий клиентов
    private final HashMap<String, String> initAuthToEncAuthRandom = new HashMap<>();
    /**
     * Session table keyed by encrypted auth random. Its ClientData is the same object that is
     * stored in encXchgRandomToClientData, so an update made through either map is seen through
     * both.
     */
    private final HashMap<String, ClientData> encAuthRandomToClientData = new HashMap<>();
    /**
     * Keyed by the encrypted xchg random from a successful AUTH, which later XCHG and
     * data-exchange requests carry as their head auth.
     */
    private final HashMap<String, ClientData> encXchgRandomToClientData = new HashMap<>();
    /**
     * Leads from an xchg key back to its auth key, so lifetime checks on XCHG and data exchange
     * use the session entry created at INIT.
     */
    private final HashMap<String, String> encXchgRandomToEncAuthRandom = new HashMap<>();
    /**
     * Holds the last computed reply for each head auth value. processingXchg writes it on the
     * handler thread, and responseForRequest reads it when the client polls.
     */
    private final HashMap<String, ResponseWrapper<?>> responseForRequest = new HashMap<>();

    /**
     * Guarded by lock. Only start, restart and stop change it, and stopped() reads it under the
     * same lock.
     */
    private boolean stopped = true;
    private final Object lock = new Object();

    private RequestReceiver requestReceiver;
    private HostCommandExecuter hostCommandExecuter;

    /**
     * Each helper keeps its last error and result between calls, so the handlers clear it before
     * use and read getLastError and getLastResult right after each step.
     */
    private final InitHelper initHelper = new InitHelper();
    private final AuthHelper authHelper = new AuthHelper();
    private final XchgHelper xchgHelper = new XchgHelper();
    /**
     * A separate helper for replies built on the calling thread while polling. xchgHelper is used
     * only inside processingXchg on the handler thread, so neither helper clears the other's state
     * in mid-use.
     */
    private final XchgHelper pollXchgHelper = new XchgHelper();
    private final DataExchangeHelper dataExchangeHelper = new DataExchangeHelper();
    /**
     * A single timer thread runs every timeout task scheduled by handleRequestTimeout.
     */
    private final Timer requestHandlerTimer = new Timer();
    /**
     * Background thread whose looper runs processingXchg for each new XCHG request that post()
     * hands to it.
     */
    private final HandlerThread thread = new HandlerThread("queue_asn");

    /**
     * Получаем экземпляр сервера или создаем его
     *
     * @return ServerAsnc
     */
    public static ServerAsnc getInstance(Context context) {
        // Creates the instance lazily and without synchronization. The context of the first caller
        // is the one passed to the constructor.
        if (ourInstance == null) {
            ourInstance = new ServerAsnc(context);
        }
        return ourInstance;
    }

    /**
     * Конструктор
     */
    private ServerAsnc(Context context) {
        stopped = true;

        // Started here so that thread.getLooper() in post() has a running looper to return.
        thread.start();
    }

    /**
     * Определяем подписант пакета
     *
     * @param pemKey определяем ключ в формате pem
     */
    public void setPrivateKey(@NonNull String pemKey) throws IncorrectKeyException {
        // Parsing happens first, so a bad PEM throws before the current signer is replaced.
        RSAPrivateKey key = RSAUtils.privateKeyFromPem(pemKey);
        setSigner(new DefaultSignerV2(key));
        // Assigned after setSigner because setSigner resets privateKey to null. Swapping the two
        // lines would leave privateKey null.
        this.privateKey = key;
    }

    /**
     * Устанавливаем подписант ответов
     *
     * @param signer ASAPSigner
     */
    public void setSigner(@NonNull ASAPSigner signer) {
        this.signer = signer;
        // A signer set directly comes with no known key, so any key stored by setPrivateKey is
        // dropped.
        privateKey = null;
    }

    /**
     * Устанавливаем версии клиента
     *
     * @param clientVersion    версия клиента
     * @param clientASAPVersion версия ASAP
     */
    public void setClientVersions(String clientVersion, String clientASAPVersion) {
        this.clientVersion = clientVersion;
        this.clientASAPVersion = clientASAPVersion;
    }

    /**
     * Устнавливаем цепочку сертификатов в PEM
     *
     * @param pem строка сформированная в формате pem
     * @throws IncorrectCertChainException исключение связанное с неправильным форматом pem
     */
    public void setCertChain(@NonNull String pem) throws IncorrectCertChainException {
        // The parsed list is given to InitHelper and AuthHelper on each INIT and AUTH.
        serverCertificates = X509Utils.certificatesFromPem(pem);
    }

    /**
     * Определяем транспорт для отправки информации клиенту
     *
     * @param transport ASAPTransport
     */
    public void setTransport(ASAPTransport transport) {
        this.transport = transport;
    }

    /**
     * Добавление обработчика запросов выполнения сервисов
     *
     * @param executer HostCommandExecuter
     */
    public void setHostCommandExecuter(HostCommandExecuter executer) {
        this.hostCommandExecuter = executer;
    }

    /**
     * Запуск сервера
     * необходимо перед пользованием сервером
     */
    public void start(RequestReceiver receiver) {
        // A second start while the server is running returns early and keeps the existing
        // receiver. restart, by contrast, clears the flag without touching the receiver.
        if (!stopped())
            return;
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

    /**
     * Reads the flag under the same lock that start, restart and stop take to write it.
     */
    public boolean stopped() {
        boolean result;
        synchronized (lock) {
            result = stopped;
        }
        return result;
    }

    /**
     * Очистка сервера
     * при вызове метода сервер сам не останавливается
     */
    public void clear() {
        // Clears the session data first, then empties the certificate list in place. A null list
        // is skipped.
        reset();
        if (serverCertificates != null)
            serverCertificates.clear();
    }

    /**
     * Метод reset() производит сброс в начальное состояние
     */
    public synchronized void reset() {
        // Empties the XCHG queue and all four session maps, so every client has to run INIT again
        // before AUTH or XCHG succeed.
        requests.clear();
        initAuthToEncAuthRandom.clear();
        encAuthRandomToClientData.clear();
        encXchgRandomToClientData.clear();
        encXchgRandomToEncAuthRandom.clear();
    }

    /**
     * Обработка тайм-аута для каждого запроса
     *
     * @param context         Context
     * @param requestWrapper  запрос
     * @param responseWrapper ответ
     */
    private void handleRequestTimeout(Context context, RequestWrapper<?> requestWrapper, ResponseWrapper<?> responseWrapper) {
        // A new request gets a fresh latch with count 1, stored in ASAPConfig, and a timer task
        // counts it down after the server response timeout. Anything waiting on the latch is
        // therefore released after that delay at the latest. For a repeated poll, the latch is
        // released at once when a real answer rather than a wait reply is being returned.
        if (isNew(context, requestWrapper)) {
            ASAPConfig.setResponseWaiter(new CountDownLatch(1));
            requestHandlerTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            ASAPConfig.getResponseWaiter().countDown();
                        }
                    },
                    ASAPConfig.getServerResponseTimeout()
            );
        } else {
            // A wait reply leaves the latch pending, so in that case the timer is the only thing
            // that releases it.
            if (!responseWrapper.isWaitResponse())
                ASAPConfig.getResponseWaiter().countDown();
        }
    }

    /**
     * Обработка запроса сервером
     * (основной метод для обработки запроса)
     *
     * @param context        Context
     * @param requestWrapper запрос
     * @throws ASAPException исключения типа ASAP
     */
    public void processingRequest(Context context, RequestWrapper<?> requestWrapper) throws ASAPException {
        // With the intent transport of the default Android type, the raw request XML goes to the
        // transport before dispatch. This happens for every state, including the states the switch
        // ignores.
        if (ASAPConfig.getTransportType() == ASAPTransport.Type.INTENT &&
                transport instanceof DefaultAndroidTransport) {
            ((DefaultAndroidTransport) transport).setClientData(requestWrapper.toXmlString().getBytes());
        }
        // States that are not listed fall through to default and get no reply.
        switch (requestWrapper.getHead().getState()) {
            case INIT:
                Log.d(context, TAG, String.format("s <- c (%s)", requestWrapper.getHead().getState().toString()));
                processingInit(context, requestWrapper);
                break;
            case AUTH:
                Log.d(context, TAG, String.format("s <- c (%s)", requestWrapper.getHead().getState().toString()));
                processingAuth(context, requestWrapper);
                break;
            case XCHG:
                // Set on every poll, so the replies built in responseForRequest are signed with
                // the current signer.
                pollXchgHelper.setSigner(signer);
                // Returns the stored result for this auth and id if one is ready. Otherwise it
                // returns a need-exchange, need-init or wait reply. The reply is sent before any
                // further work, so the client always gets an answer to a poll.
                ResponseWrapper<?> responseWrapper = responseForRequest(requestWrapper);
                transport.send(context, responseWrapper.getBytes());

                // A reply with tail error 400 ends handling here. No timeout is armed and the
                // request is not queued.
                if (!isNeedExchangeResponse(responseWrapper)) {
                    handleRequestTimeout(context, requestWrapper, responseWrapper);

                    // Called before addNew, so it gives the same answer as the call inside
                    // handleRequestTimeout.
                    if (isNew(context, requestWrapper)) {
                        addNew(context, requestWrapper);
                        Log.d(context, TAG, "s -> c GET NEW REQUEST");
                        Log.v(context, TAG, requestWrapper.toXmlString());

                        // Processes the request asynchronously. Its result reaches the client only
                        // on a later poll that carries the same auth and id.
                        post(context, requestWrapper);
                    } else {
                        // For a repeated request, a wait reply means the background result has not
                        // been stored yet.
                        if (responseWrapper.isWaitResponse()) {
                            Log.v(context, TAG, "s -> c (PONG)");
                        } else {
                            Log.d(context, TAG, "s -> c: SEND ANSWER");
                            Log.v(context, TAG, responseWrapper.toXmlString());
                        }
                    }
                }
                break;
            case GETDATAEXCHANGE:
                Log.d(context, TAG, String.format("s <- c (%s)", requestWrapper.getHead().getState().toString()));
                processingGetDataExchange(context, requestWrapper);
                break;
            case SETDATAEXCHANGE:
                Log.d(context, TAG, String.format("s <- c (%s)", requestWrapper.getHead().getState().toString()));
                processingSetDataExchange(context, requestWrapper);
                break;
            default:
                break;
        }
    }

    /**
     * Обработка запроса типа init
     *
     * @param context        Context
     * @param requestWrapper запрос
     */
    private synchronized void processingInit(Context context, @NonNull RequestWrapper<?> requestWrapper) {
        Log.d(context, TAG, "begin processing init");

        // The helper is shared and reused, so it is cleared and given the current certificates and
        // signer on each call. Because the method is synchronized, two INITs cannot interleave on
        // the helper.
        initHelper.clear();
        initHelper.setServerCertificates(serverCertificates);
        initHelper.setSigner(signer);
        initHelper.checkRequest(requestWrapper);
        // A nonzero error means the request failed the helper's check. The helper's prepared error
        // response is sent and no session is touched.
        if (initHelper.getLastError() != 0) {
            Log.w(context, TAG, String.format("Failed to create INIT. Error:%s", initHelper.getLastError()));
            transport.send(context, initHelper.getLastResult().initResponse);
            return;
        }
        // The INIT head auth is the key of initAuthToEncAuthRandom, so the lookup below finds an
        // earlier session for the same value.
        String initRandom = requestWrapper.getHead().getAuth();
        String encAuthRandom = initAuthToEncAuthRandom.get(requestWrapper.getHead().getAuth());
        // A repeated INIT with the same id for a live session gets the cached response back, so a
        // retry does not create a second session. For example, INIT with id "a" succeeds; a retry
        // with id "a" within 8 hours gets the same bytes back, while id "b" goes on to
        // processInit. Ids are compared ignoring case.
        if (initCompleted(initRandom) && initActual(encAuthRandom)) {
            String id = requestWrapper.getHead().getId();
            ClientData cd = encAuthRandomToClientData.get(encAuthRandom);
            if (id.compareToIgnoreCase(cd.getLastInitId()) == 0) {
                Log.d(context, TAG, String.format("Get INIT request with the same id:%s", id));
                transport.send(context, cd.getLastInitResponse());
                return;
            }
        }
        initHelper.processInit(requestWrapper);
        InitHelper.InitResult initResult = initHelper.getLastResult();
        if (initHelper.getLastError() == 0) {
            // Both entries are added only on success. They link the INIT auth value to the new
            // encrypted auth random, and that random to the new ClientData. A failed INIT still
            // sends its error response below.
            initAuthToEncAuthRandom.put(initResult.initRandom, initResult.encryptedAuthRandom);
            encAuthRandomToClientData.put(initResult.encryptedAuthRandom, initResult.clientData);
        }
        transport.send(context, initResult.initResponse);
    }

    /**
     * Обработка запроса типа auth
     *
     * @param context        Context
     * @param requestWrapper запрос
     */
    private synchronized void processingAuth(Context context, RequestWrapper<?> requestWrapper) {
        // Follows the same reuse pattern as INIT: the shared helper is cleared and configured on
        // each call under the instance lock.
        authHelper.clear();
        authHelper.setSigner(signer);
        authHelper.setClientCertificates(serverCertificates);
        // Only the header is checked at first. The session, and with it the client certificates
        // and auth random needed for the full check, is found from the header's auth value.
        authHelper.checkHeader(requestWrapper);
        if (authHelper.getLastError() != 0) {
            Log.w(context, TAG, String.format("Failed to create AUTH. Error:%d", authHelper.getLastError()));
            transport.send(context, authHelper.getLastResult().authResponse);
            return;
        }

        String encAuthRandom = requestWrapper.getHead().getAuth();
        // An unknown or expired auth value means the session from INIT is gone, so the client is
        // told to run INIT again.
        if (!initActual(encAuthRandom)) {
            Log.d(context, TAG, "Failed to check AUTH. Need reinit.");
            transport.send(context, authHelper.createNeedInitResponse(requestWrapper));
            return;
        }

        ClientData cd = encAuthRandomToClientData.get(encAuthRandom);
        // Before the full check, the server certificates set above are replaced by the
        // certificates stored for this client.
        authHelper.setClientCertificates(cd.getCertificates());
        authHelper.setAuthRandom(cd.getAuthRandom());
        authHelper.checkRequest(requestWrapper);
        if (authHelper.getLastError() != 0) {
            Log.w(context, TAG, String.format("Failed to setup payload AUTH. Error:%d", authHelper.getLastError()));
            transport.send(context, authHelper.getLastResult().authResponse);
            return;
        }
        // Within the AUTH lifetime, a repeat of the last AUTH id gets the cached response instead
        // of a new xchg random.
        if (authActual(encAuthRandom)) {
            String id = requestWrapper.getHead().getId();
            if (id.compareToIgnoreCase(cd.getLastAuthId()) == 0) {
                Log.d(context, TAG, String.format("Get AUTH request with the same id:%s", id));
                transport.send(context, cd.getLastAuthResponse());
                return;
            }
        }

        authHelper.processAuth(requestWrapper);
        AuthHelper.AuthResult authResult = authHelper.getLastResult();
        if (authHelper.getLastError() == 0) {
            // The cached response, time and id are what the duplicate check and authActual rely on
            // later. The new encrypted xchg random is registered so that XCHG requests carrying it
            // find this same ClientData and, through its auth key, the session's lifetimes.
            cd.setLastAuthResponse(authResult.authResponse);
            cd.setLastAuth(System.currentTimeMillis());
            cd.setLastAuthId(requestWrapper.getHead().getId());
            cd.setXchgRandom(authResult.xchgRandom);
            encXchgRandomToClientData.put(authResult.encryptedXchgRandom, cd);
            encXchgRandomToEncAuthRandom.put(authResult.encryptedXchgRandom, encAuthRandom);
        }
        transport.send(context, authResult.authResponse);
    }

    /**
     * Обработка сеанса передачи данных
     *
     * @param context        Context
     * @param requestWrapper запрос
     */
    private void processingXchg(Context context, RequestWrapper<?> requestWrapper) {
        // Runs on the handler thread. The checks hold the instance lock, but xchg itself runs
        // outside it. This lets polls in responseForRequest, which is also synchronized on this,
        // keep returning wait replies while the receiver works.
        xchgHelper.clear();
        xchgHelper.setSigner(signer);

        // Every outcome, failures included, is stored under this head auth, so the client's next
        // poll picks it up from responseForRequest.
        String key = requestWrapper.getHead().getAuth();

        ClientData cd;
        synchronized (this) {
            xchgHelper.checkHeader(requestWrapper);
            if (xchgHelper.getLastError() != 0) {
                Log.w(context, TAG, String.format("Failed to check auth header on XCHG. Error:%d", xchgHelper.getLastError()));
                // After a header failure nothing is known about the session, so only the response
                // map is updated and no ClientData is changed.
                responseForRequest.put(key, xchgHelper.getLastResult().getResponseWrapper());
                return;
            }
            String encXchgRandom = requestWrapper.getHead().getAuth();
            // Get data of client
            cd = encXchgRandomToClientData.get(encXchgRandom);
            // Get encrypt random of client sesssion
            String encAuthRandom = encXchgRandomToEncAuthRandom.get(encXchgRandom);
            if (cd == null) {
                Log.e(context, TAG, "Failed to process XCHG. Force INIT.");
                responseForRequest.put(key, xchgHelper.createNeedInitResponse(requestWrapper));
                return;
            }
            // Each session failure also records the reply and the request id on the ClientData.
            // These are what responseForRequest checks before it returns a stored reply.
            if (!initActual(encAuthRandom)) {
                Log.d(context, TAG, "Failed to check actual init on XCHG. Need re-init.");
                cd.setLastResponse(xchgHelper.createNeedInitResponse(requestWrapper));
                cd.setLastRequestId(requestWrapper.getHead().getId());
                responseForRequest.put(key, xchgHelper.createNeedInitResponse(requestWrapper));
                return;
            }
            if (!authActual(encAuthRandom)) {
                Log.d(context, TAG, "Failed to check avtual auth on XCHG. Need re-auth.");
                cd.setLastResponse(xchgHelper.createNeedAuthResponse(requestWrapper));
                cd.setLastRequestId(requestWrapper.getHead().getId());
                responseForRequest.put(key, xchgHelper.createNeedAuthResponse(requestWrapper));
                return;
            }
            // Pending host input takes priority: the client is told to do a data exchange before
            // any XCHG is handled.
            if (hostCommandExecuter != null && hostCommandExecuter.getDataIn() != null) {
                Log.d(context, TAG, "Failed to check dataIn on XCHG. Need data exchange.");
                cd.setLastResponse(xchgHelper.createNeedExchange(requestWrapper));
                cd.setLastRequestId(requestWrapper.getHead().getId());
                responseForRequest.put(key, xchgHelper.createNeedExchange(requestWrapper));
                return;
            }
            // The full signature check needs the session's xchg random, so it can only run after
            // the session has been found.
            xchgHelper.setXchgRandom(cd.getXchgRandom());
            xchgHelper.checkRequest(requestWrapper);
            if (xchgHelper.getLastError() != 0) {
                Log.w(context, TAG, "Failed to check request XCHG. Bad signature.");
                cd.setLastResponse(xchgHelper.getLastResult().getResponseWrapper());
                cd.setLastRequestId(requestWrapper.getHead().getId());
                responseForRequest.put(key, xchgHelper.getLastResult().getResponseWrapper());
                return;
            }
            // A request whose id equals the last processed one should have been answered from the
            // stored reply while polling. Reaching this point with that id forces a new INIT.
            if (responseActual(encXchgRandom)) {
                String id = requestWrapper.getHead().getId();
                if (id.compareToIgnoreCase(cd.getLastRequestId()) == 0) {
                    Log.e(context, TAG, "Get XCHG with ID which already has been proccessed. Must be proccessed in processingRequest. Force INIT");
                    responseForRequest.put(key, xchgHelper.createNeedInitResponse(requestWrapper));
                    return;
                }
            }
        }
        // requestReceiver is handed to the helper here. It is null until start has been called.
        xchgHelper.xchg(context, requestWrapper, requestReceiver, clientVersion, clientASAPVersion);
        synchronized (this) {
            // The id is saved together with the reply, so responseForRequest returns the reply
            // only to a poll that carries the same id.
            cd.setLastResponse(xchgHelper.getLastResult().getResponseWrapper());
            cd.setLastRequestId(requestWrapper.getHead().getId());
            responseForRequest.put(key, xchgHelper.getLastResult().getResponseWrapper());
        }
    }

    /**
     * exchange (get)
     *
     * @param context        Context
     * @param requestWrapper запрос
     */
    private synchronized void processingGetDataExchange(Context context, RequestWrapper<?> requestWrapper) {
        // This helper is shared with SETDATAEXCHANGE. The flag set here selects the GET variant
        // before the header check.
        dataExchangeHelper.clear();
        dataExchangeHelper.setSigner(signer);
        dataExchangeHelper.setIsGetData(true);

        String key = requestWrapper.getHead().getAuth();

        dataExchangeHelper.checkHeader(requestWrapper);
        if (dataExchangeHelper.getLastError() != 0) {
            Log.w(context, TAG, String.format("Failed to check auth header on GETDATAEXHANGE. Error:%d",
                    dataExchangeHelper.getLastError()));
            // Header and signature failures are sent directly. Session failures below are sent and
            // also stored in responseForRequest under the auth key.
            transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }

        String encXchgRandom = requestWrapper.getHead().getAuth();
        // Get data of client
        ClientData cd = encXchgRandomToClientData.get(encXchgRandom);
        // Get encrypt random of client sesssion
        String encAuthRandom = encXchgRandomToEncAuthRandom.get(encXchgRandom);
        // Session failures are handled as in processingXchg but are also sent at once, because
        // this state is answered synchronously.
        if (cd == null) {
            Log.e(context, TAG, "Failed to process GETDATAEXHANGE. Force INIT.");
            responseForRequest.put(key, dataExchangeHelper.createNeedInitResponse(requestWrapper));
            transport.send(context, dataExchangeHelper.createNeedInitResponse(requestWrapper).getBytes());
            return;
        }
        if (!initActual(encAuthRandom)) {
            Log.d(context, TAG, "Failed to check actual init on XCHG. Need re-init.");
            cd.setLastResponse(dataExchangeHelper.createNeedInitResponse(requestWrapper));
            cd.setLastRequestId(requestWrapper.getHead().getId());
            responseForRequest.put(key, dataExchangeHelper.createNeedInitResponse(requestWrapper));
            transport.send(context, dataExchangeHelper.createNeedInitResponse(requestWrapper).getBytes());
            return;
        }
        if (!authActual(encAuthRandom)) {
            Log.d(context, TAG, "Failed to check actual auth on GETDATAEXHANGE. Need re-auth.");
            cd.setLastResponse(dataExchangeHelper.createNeedAuthResponse(requestWrapper));
            cd.setLastRequestId(requestWrapper.getHead().getId());
            responseForRequest.put(key, dataExchangeHelper.createNeedAuthResponse(requestWrapper));
            transport.send(context, dataExchangeHelper.createNeedAuthResponse(requestWrapper).getBytes());
            return;
        }
        // Without an executer, or without pending input, there is nothing to hand over. A
        // not-need-exchange reply is returned without the signature check.
        if (hostCommandExecuter == null) {
            Log.d(context, TAG, "Failed to check actual GETDATAEXHANGE. Not need exchange.");
            transport.send(context, dataExchangeHelper.createNotNeedExchange(requestWrapper).getBytes());
            return;
        }
        if (hostCommandExecuter.getDataIn() == null) {
            Log.d(context, TAG, "Failed to check actual GETDATAEXHANGE. Not need exchange.");
            transport.send(context, dataExchangeHelper.createNotNeedExchange(requestWrapper).getBytes());
            return;
        }
        dataExchangeHelper.setXchgRandom(cd.getXchgRandom());

        dataExchangeHelper.checkRequest(requestWrapper);
        if (dataExchangeHelper.getLastError() != 0) {
            Log.w(context, TAG, "Failed to check request GETDATAEXHANGE. Bad signature.");
            transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }
        // Passes the pending host input into the helper, which builds the reply sent next.
        dataExchangeHelper.dataExchange(context, requestWrapper, hostCommandExecuter.getDataIn(), clientVersion);
        transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
    }

    /**
     * exchange (set)
     *
     * @param context        Context
     * @param requestWrapper запрос
     */
    private synchronized void processingSetDataExchange(Context context, RequestWrapper<?> requestWrapper) {
        // Uses the same helper as GET with the flag cleared, so the reply is built for the SET
        // variant.
        dataExchangeHelper.clear();
        dataExchangeHelper.setSigner(signer);
        dataExchangeHelper.setIsGetData(false);

        String key = requestWrapper.getHead().getAuth();

        dataExchangeHelper.checkHeader(requestWrapper);
        if (dataExchangeHelper.getLastError() != 0) {
            Log.w(context, TAG, String.format("Failed to check auth header on SETDATAEXHANGE. Error:%d",
                    dataExchangeHelper.getLastError()));
            transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }

        String encXchgRandom = requestWrapper.getHead().getAuth();
        // Get data of client
        ClientData cd = encXchgRandomToClientData.get(encXchgRandom);
        // Get encrypt random of client sesssion
        String encAuthRandom = encXchgRandomToEncAuthRandom.get(encXchgRandom);
        if (cd == null) {
            Log.e(context, TAG, "Failed to process SETDATAEXHANGE. Force INIT.");
            responseForRequest.put(key, dataExchangeHelper.createNeedInitResponse(requestWrapper));
            transport.send(context, dataExchangeHelper.createNeedInitResponse(requestWrapper).getBytes());
            return;
        }
        if (!initActual(encAuthRandom)) {
            Log.d(context, TAG, "Failed to check actual init on SETDATAEXHANGE. Need re-init.");
            cd.setLastResponse(dataExchangeHelper.createNeedInitResponse(requestWrapper));
            cd.setLastRequestId(requestWrapper.getHead().getId());
            responseForRequest.put(key, dataExchangeHelper.createNeedInitResponse(requestWrapper));
            transport.send(context, dataExchangeHelper.createNeedInitResponse(requestWrapper).getBytes());
            return;
        }
        if (!authActual(encAuthRandom)) {
            Log.d(context, TAG, "Failed to check avtual auth on SETDATAEXHANGE. Need re-auth.");
            cd.setLastResponse(dataExchangeHelper.createNeedAuthResponse(requestWrapper));
            cd.setLastRequestId(requestWrapper.getHead().getId());
            responseForRequest.put(key, dataExchangeHelper.createNeedAuthResponse(requestWrapper));
            transport.send(context, dataExchangeHelper.createNeedAuthResponse(requestWrapper).getBytes());
            return;
        }
        // The two null cases share one reply here.
        if (hostCommandExecuter == null || hostCommandExecuter.getDataIn() == null) {
            Log.d(context, TAG, "Failed to check avtual auth on GETDATAEXHANGE. Not need exchange.");
            transport.send(context, dataExchangeHelper.createNotNeedExchange(requestWrapper).getBytes());
            return;
        }
        dataExchangeHelper.setXchgRandom(cd.getXchgRandom());

        dataExchangeHelper.checkRequest(requestWrapper);
        if (dataExchangeHelper.getLastError() != 0) {
            Log.w(context, TAG, "Failed to check request SETDATAEXHANGE. Bad signature.");
            transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }
        // The helper's reply is built before the body is read, but it is sent only if the body
        // deserializes.
        dataExchangeHelper.dataExchange(context, requestWrapper, hostCommandExecuter.getDataIn(), clientVersion);
        SetDataExchangeRequest sdr = null;
        try {
            // Reads the body as a SetDataExchangeRequest. On failure the reply carries the
            // exception's code and no host data is set.
            sdr = new FieldsDeserializer().deserialize(requestWrapper, SetDataExchangeRequest.class);
        } catch (ASAPException e) {
            transport.send(context,
                    dataExchangeHelper.createDataExchangeResponse(requestWrapper, null, e.getCode()).getBytes());
            return;
        }
        if (sdr != null) {
            // Hands the client's HTTP bytes and error to the host as output. The three empty
            // strings fill the remaining HostData fields.
            hostCommandExecuter.setDataOut(new HostData("", "", "",
                    sdr.getHttpDataBytes(), sdr.getHttpError()));
        }
        transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
    }

    /**
     * Возвращает статус сессии
     *
     * @param initRandom случайное число
     * @return true|false
     */
    private boolean initCompleted(String initRandom) {
        // True only when the INIT value maps to an auth random that still has a session entry.
        // After reset, both lookups fail.
        String encAuthRandom = initAuthToEncAuthRandom.get(initRandom);
        return encAuthRandom != null &&
                encAuthRandomToClientData.containsKey(encAuthRandom);
    }

    /**
     * Время жизни в миллисекундах для INIT
     *
     * @param encAuthRandom зашифрованная строка
     * @return true|false
     */
    private boolean initActual(String encAuthRandom) {
        // A null or unknown key gives false, so callers need no separate null check. For example,
        // with the last INIT at 1,000,000 ms and now at 29,800,000 ms, the delta is 28,800,000 ms
        // and the session is still actual; one millisecond later it has expired.
        ClientData cd = encAuthRandomToClientData.get(encAuthRandom);
        if (cd != null) {
            long delta = System.currentTimeMillis() - cd.getLastInit();
            return delta <= INIT_LIFETIME;
        }
        return false;
    }

    /**
     * Время жизни в миллисекундах для AUTH
     *
     * @param encAuthRandom зашифрованная строка
     * @return true|false
     */
    private boolean authActual(String encAuthRandom) {
        // Uses the same session table as initActual but measures from the last AUTH time. A
        // session whose AUTH has expired fails here even while its INIT still passes.
        if (encAuthRandomToClientData.containsKey(encAuthRandom)) {
            ClientData cd = encAuthRandomToClientData.get(encAuthRandom);
            if (cd != null) {
                long delta = System.currentTimeMillis() - cd.getLastAuth();
                return delta <= AUTH_LIFETIME;
            }
        }
        return false;
    }

    /**
     * Есть ли у клиента сохраненный последний ответ
     *
     * @param encXchgRandom зашифрованное случайное число
     * @return true|false
     */
    private boolean responseActual(String encXchgRandom) {
        // True once any reply, an error reply included, has been recorded on the session.
        ClientData cd = encXchgRandomToClientData.get(encXchgRandom);
        return cd != null && cd.getLastResponse() != null;
    }

    /**
     * Ответ на запрос
     *
     * @param requestWrapper запрос
     * @return ResponseWrapper ответ
     */
    private synchronized ResponseWrapper<?> responseForRequest(RequestWrapper<?> requestWrapper) {
        // Returns a stored reply only if one exists, the session is known and the request id
        // matches the last processed id. Otherwise, pending host input yields need-exchange, an
        // unknown session yields need-init, and any other case yields a wait reply built with the
        // session's xchg random.
        String key = requestWrapper.getHead().getAuth();
        ResponseWrapper<?> r = responseForRequest.get(key);
        ClientData cd = encXchgRandomToClientData.get(key);
        String id = requestWrapper.getHead().getId();
        android.util.Log.v(TAG, "id:" + id);
        if (r == null || cd == null || id.compareToIgnoreCase(cd.getLastRequestId()) != 0) {
            if (hostCommandExecuter != null && hostCommandExecuter.getDataIn() != null) {
                android.util.Log.v(TAG, "need excute exchange");
                return pollXchgHelper.createNeedExchange(requestWrapper);
            }
            if (cd == null)
                return pollXchgHelper.createNeedInitResponse(requestWrapper);
            pollXchgHelper.setXchgRandom(cd.getXchgRandom());
            WaitResponse waitResponse = new WaitResponse();
            return pollXchgHelper.createXchgResponse(requestWrapper, waitResponse, 0);
        }
        android.util.Log.v(TAG, "HAS ANSWER");
        // A stored reply with error 400 is dropped after it has been returned once, so the next
        // poll is judged afresh.
        if (isNeedExchangeResponse(r)) {
            responseForRequest.remove(key);
        }
        return r;
    }

    /**
     * Сравнение request с другими из очереди / по разным критериям
     *
     * @param requestWrapper запрос
     * @return true|false
     */
    private boolean isNew(Context context, RequestWrapper<?> requestWrapper) {
        // A request counts as already seen if a queued one has the same auth and id or, as a
        // fallback, the same body text and id. For example, with auth X and id 5 queued, a poll
        // with auth X and id 5 is not new. A request with auth Y, id 5 and an identical body is
        // also treated as seen, and a warning is logged.
        for (RequestWrapper<?> rw : requests) {
            if (rw.getHead().getAuth().equals(requestWrapper.getHead().getAuth()) &&
                    rw.getHead().getId().equals(requestWrapper.getHead().getId())) {
                return false;
            } else if (rw.getBody().toString().equals(requestWrapper.getBody().toString()) &&
                    rw.getHead().getId().equals(requestWrapper.getHead().getId())) {
                Log.w(context, TAG, "The verifying of new request by AUTH is failed. Has been verified by BODY and ID.");
                return false;
            }
        }
        return true;
    }

    /**
     * Добавление в очередь requests
     *
     * @param requestWrapper запрос
     */
    private void addNew(Context context, RequestWrapper<?> requestWrapper) {
        Log.d(context, TAG, "ADD new request + " + requestWrapper.getBody().toString());
        // Keeps only the last two entries. With [A, B] queued, adding C makes three, so A is
        // dropped and [B, C] remains.
        requests.addLast(requestWrapper);
        if (requests.size() > 2) requests.removeFirst();
    }

    /**
     * Если серверу необходимо произвести обмен request/response
     * для получения данных от сервиса на хосте
     *
     * @param responseWrapper ResponseWrapper
     * @return если сервер ожидает 400 то true
     */
    private boolean isNeedExchangeResponse(ResponseWrapper<?> responseWrapper) {
        // Tail error 400 marks a reply asking the client to run data exchange. processingRequest
        // and responseForRequest both branch on it.
        return responseWrapper.getTail().getError() == 400;
    }

    private void post(Context context, RequestWrapper<?> requestWrapper) {
        // A new handler is created on each call, all on the same looper, so queued XCHG requests
        // run one after another on that thread.
        new Handler(thread.getLooper())
                .post(() -> processingXchg(context, requestWrapper));
    }
}
