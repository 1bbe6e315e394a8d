/*
 * Connects the host application to an external payment server service, and runs each request
 * through a small state machine. The states are NEED_INIT (init, up to three tries), then
 * NEED_AUTH (auth), then READY_XCHG (the request is sent and answers are polled). Asynchronous
 * requests run on a cached thread pool. The synchronous execute wraps them with a latch and waits
 * for a callback. One in-progress slot (requestInProgress with lastRequestProgress, guarded by
 * lock) lets only one transaction run at a time, and every setter refuses to run while the slot is
 * taken. An optional background thread keeps sending ExchangeRequest so the server can relay HTTP
 * data through a HostDataExchanger.
 */
package com.torrovik.asap.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.DefaultSigner;
import com.torrovik.asap.DefaultSignerV2;
import com.torrovik.asap.SignerFactory;
import com.torrovik.asap.client.exception.NeedAuthException;
import com.torrovik.asap.client.exception.NeedDataExchaneException;
import com.torrovik.asap.client.exception.NeedInitException;
import com.torrovik.asap.client.exception.NotNeedDataExchaneException;
import com.torrovik.asap.client.exception.NullInitException;
import com.torrovik.asap.client.exception.OtherRequestInProgressException;
import com.torrovik.asap.client.exception.XchgException;
import com.torrovik.asap.client.exception.XchgTimeoutException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.GetDataExchangeResponse;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.ReformatRequestFields;
import com.torrovik.asap.protocol.ReformatResponseFields;
import com.torrovik.asap.protocol.SetDataExchangeResponse;
import com.torrovik.asap.protocol.request.ExchangeRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.response.ExchangeResponse;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.utils.Log;
import com.torrovik.asap.utils.Preferences;
import com.torrovik.asap.utils.XMLUtils;
import com.torrovik.asap.utils.crypto.RSAUtils;
import com.torrovik.asap.utils.crypto.X509Utils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * <h1>Класс ASAPClient</h1>
 * Класс клиента, обеспечивающий взаимодействие приложения, использующего данную
 * библиотеку, с сервером ASAP.
 */
public class ASAPClient {

    /**
     * Static, so setTag changes the log tag for every later log call in the process, not just for
     * one client.
     */
    private static String TAG = ASAPClient.class.getCanonicalName();

    public static void setTag(String tag) {
        TAG = tag;
    }

    public static final String[] serverSupportVer = {"2.0", "2.1"};
    /**
     * Broadcast action sent by finish(), with no extras.
     */
    public static final String FINISH_ACTION = "com.torrovik.asap.client.ASAPClient.FINISH_ACTION";

    /**
     * Таймаут исполнения транзакции - 60 секунд
     */
    public static final long TRANSACTION_TIMEOUT = 60 * 1000;

    /**
     * Максимальное кол-во попыток инициализации
     */
    private static final int MAX_INIT_TRY_COUNT = 3;

    /**
     * Максимальное кол-во попыток аутентификации
     */
    private static final int MAX_AUTH_TRY_COUNT = 3;

    private static final int MAX_XCHG_TRY_COUNT = -1;

    /**
     * Instance field, so setAsapServerPackage changes which package the next startService call
     * targets; the service class name stays fixed.
     */
    private String ASAP_SERVER_PACKAGE = "com.torrovik.cardterminal";

    static final String protocolVersion = "0.2.5";
    public static final String clientVersion = "2.1";

    /**
     * Joins protocol and client versions with a colon; with the values above it reads "0.2.5:2.1".
     */
    static final String version = protocolVersion + ":" + clientVersion;


    private static final String ASAP_SERVER_CLASS_NAME = "com.torrovik.cardterminal.CashboxService";

    /**
     * Возвращает пакет сервиса ASAP Сервер.
     * Пакет по умолчанию - com.torrovik.cardterminal
     */
    public String getAsapServerPackage() {
        return ASAP_SERVER_PACKAGE;
    }

    public void setAsapServerPackage(String ASAP_SERVER_PACKAGE) {
        this.ASAP_SERVER_PACKAGE = ASAP_SERVER_PACKAGE;
    }

    /**
     * Состояние клиента - внутреннее
     */
    private static enum State {

        /**
         * Нет данных для подписи запросов
         */
        NEED_INIT,

        /**
         * Нет данных для аутентификации
         */
        NEED_AUTH,

        /**
         * Готов к транзакциям
         */
        READY_XCHG
    }

    /**
     * Содержит информацию для подписи и проверки подписи
     */
    private ASAPSigner signer = new DefaultSigner(null);

    /**
     * Содержит информацию для транспорта
     */
    private ASAPTransport transport = ASAPConfig.Client.getTransport();

    /**
     * Сертификат, передаваемый клиентом в приложение сервера
     */
    private List<Certificate> clientCertificateChain;

    /**
     * Сертификат, получаемый клиентом от сервера
     */
    private List<Certificate> serverCertificateChain;

    /**
     * Holds the key last given to a setter; requests are signed by signer, not by this field.
     * setSigner and a failed PEM parse reset it to null.
     */
    private RSAPrivateKey privateKey;

    /**
     * Текущее состояние АСАП клиента
     */
    private State currentState = State.NEED_INIT;

    /**
     * Индикатор, что выполняется транзакция
     */
    private boolean requestInProgress;

    /**
     * Данные для контекста протокола для клиента, полученные инициализатором
     */
    private Initializer.InitData initData;

    /**
     * Данные для контекста протокола для клиента, полученные аутентификатором
     */
    private Authenticator.AuthData authData;

    /**
     * Sent as an intent extra by startService; stays an empty string until its setter is called.
     */
    private String clientAppPackage = "";
    private String clientAppActivity = "";

    /**
     * Признак завершения транзакции
     */
    private static AtomicBoolean isComplete = new AtomicBoolean(false);

    /**
     * Объект синхронизации
     */
    private final Object lock = new Object();

    /**
     * Текущий инициализатор
     */
    private Initializer<Body.Field_V2> initializer;

    /**
     * Текущий аутентификатор
     */
    private Authenticator<Body.Field_V2> authenticator;

    /**
     * Текущий обменник
     */
    private Exchanger<Body.Field_V2, ?> exchanger;

    /**
     * When null, dataExchange throws at once, so an ExchangeRequest cannot succeed until an
     * exchanger is set.
     */
    private HostDataExchanger hostDataExchanger;

    /**
     * Takes effect at the next startService call, which copies the value into the service intent.
     */
    public void setClientAppPackage(String clientAppPackage) {
        this.clientAppPackage = clientAppPackage;
    }

    public void setClientAppActivity(String clientAppActivity) {
        this.clientAppActivity = clientAppActivity;
    }

    /**
     * Singleton объект
     */
    private static final ASAPClient ourInstance = new ASAPClient();

    /**
     * Синглтон
     */
    public static ASAPClient getInstance() {
        // The instance is created once, when the class loads; the protected constructor only
        // allows subclasses to build others.
        return ourInstance;
    }

    /**
     * Конструктор
     */
    protected ASAPClient() {
    }

    /**
     * Сеттер для установки цепочки сертификатов клиенту
     */
    public void setCertChain(@NonNull List<Certificate> chain) throws IncorrectCertChainException, OtherRequestInProgressException {
        // The busy check comes first so a running transaction never sees its chain change;
        // validation comes before the assignment, so an invalid chain leaves the previous one in
        // place.
        checkRequestInProgress();
        X509Utils.checkChainValid(chain);
        synchronized (lock) {
            clientCertificateChain = chain;
        }
    }

    /**
     * Unlike the list overload, this one parses straight into the field and validates afterwards.
     */
    public void setCertChain(@NonNull String pemChain) throws IncorrectCertChainException, OtherRequestInProgressException {
        checkRequestInProgress();
        synchronized (lock) {
            clientCertificateChain = X509Utils.certificatesFromPem(pemChain);
            try {
                X509Utils.checkChainValid(clientCertificateChain);
            } catch (IncorrectCertChainException e) {
                // On failure the field ends up null rather than holding the previous chain, so the
                // caller must set a valid chain again before init can use one.
                clientCertificateChain = null;
                throw e;
            }
        }
    }

    /**
     * Сеттер для передачи приватного ключа клиента
     */
    public void setPrivateKey(@NonNull RSAPrivateKey privateKey) throws OtherRequestInProgressException {
        // Picks the signer by comparing clientVersion with the two SignerFactory version
        // constants; compareTo returning 0 means exact string equality. If neither matches, only
        // privateKey changes and the old signer stays.
        checkRequestInProgress();
        synchronized (lock) {
            this.privateKey = privateKey;
            if (clientVersion.compareTo(SignerFactory.VERSION_RSA_ENCRYPT) == 0) {
                signer = new DefaultSigner(privateKey);
            } else if (clientVersion.compareTo(SignerFactory.VERSION_RSA_SHA1_SIGN) == 0) {
                signer = new DefaultSignerV2(privateKey);
            }
        }
    }

    /**
     * Same signer choice as the object overload, after parsing the PEM text; if parsing throws
     * IncorrectKeyException, privateKey becomes null and signer keeps its previous value.
     */
    public void setPrivateKey(@NonNull String pemKey) throws IncorrectKeyException, OtherRequestInProgressException {
        checkRequestInProgress();
        synchronized (lock) {
            try {
                this.privateKey = RSAUtils.privateKeyFromPem(pemKey);
                if (clientVersion.compareTo(SignerFactory.VERSION_RSA_ENCRYPT) == 0) {
                    signer = new DefaultSigner(privateKey);
                } else if (clientVersion.compareTo(SignerFactory.VERSION_RSA_SHA1_SIGN) == 0) {
                    signer = new DefaultSignerV2(privateKey);
                }
            } catch (IncorrectKeyException e) {
                this.privateKey = null;
                throw e;
            }
        }
    }

    /**
     * Установка объекта для подписи запросов
     */
    public void setSigner(@NonNull ASAPSigner signer) throws OtherRequestInProgressException {
        // Clears privateKey because a caller-supplied signer makes that field stop describing the
        // key actually in use.
        checkRequestInProgress();
        synchronized (lock) {
            this.signer = signer;
            this.privateKey = null;
        }
    }

    /**
     * Сеттер для установки интерфейса транспорта
     */
    public void setTransport(ASAPTransport transport) throws OtherRequestInProgressException {
        checkRequestInProgress();
        synchronized (lock) {
            this.transport = transport;
        }
    }

    /**
     * A null exchanger raises the stop flag, so the background loop ends after its current pass. A
     * non-null one starts the loop, or clears the stop flag if it is already running;
     * timeoutExchange is the pause between passes, in milliseconds.
     */
    public void setHostDataExchanger(Context context, HostDataExchanger hostDataExchanger, int timeoutExchange) throws OtherRequestInProgressException {
        checkRequestInProgress();
        Log.i(context, TAG, "setHostDataExchanger - " + hostDataExchanger);
        synchronized (lock) {
            this.hostDataExchanger = hostDataExchanger;
            if (this.hostDataExchanger == null) {
                isStopExchange.set(true);
            } else
                startExchange(context, timeoutExchange);
        }
    }

    /**
     * Uses a 500 ms operation timeout when none is given.
     */
    public <T_RESPONSE extends Response> void executeAsync(Context context, Request request, Class<T_RESPONSE> responseClass) throws ASAPException {
        executeAsync(context, request, responseClass, 500);
    }

    public <T_RESPONSE extends Response> void executeAsync(Context context, Request request, Class<T_RESPONSE> responseClass, int timeoutOperation) throws ASAPException {
        // Dependency checks and the service start run on the caller's thread, so their failures
        // are thrown from here. Failures after the task is submitted reach the request callback
        // instead.
        XMLUtils.checkMissedDependecies(context);
        startService(context);
        executeOnly(context, request, responseClass, timeoutOperation);
    }

    /**
     * Асинхронное выполнение протоколов
     */
    protected <T_RESPONSE extends Response> void executeOnly(Context context, Request request, Class<T_RESPONSE> responseClass) throws OtherRequestInProgressException {
        // Unlike executeAsync, this overload neither checks dependencies nor starts the server
        // service.
        executeOnly(context, request, responseClass, 500);
    }

    /**
     * Метод, вычисляет таймаут выполнения транзакции
     *
     * @param beginTime - время начала транзакции
     * @return - true, если таймаут произошел
     */
    private boolean isTransactionTimeoutHappend(long beginTime) {
        // Elapsed milliseconds are compared with ASAPConfig.getRequestTimeout(). For example, a
        // start at 1000 and a now of 61001 give 60000 elapsed; with a 60000 limit that is not yet
        // a timeout, one more millisecond is.
        return (System.currentTimeMillis() - beginTime) > ASAPConfig.getRequestTimeout();
    }

    /**
     * Метод обрабатывает команды, вызванные со стороны прорграммы
     *
     * @param context
     * @param request
     * @throws OtherRequestInProgressException
     */
    protected <T_RESPONSE extends Response> void executeOnly(Context context, Request request, Class<T_RESPONSE> responseClass, int timeoutOperation) throws OtherRequestInProgressException {
        // The slot is claimed on the caller's thread before submitting; this may block or throw.
        // The method then returns right away and the result arrives only through the request
        // callback.
        Log.i(context, TAG, "execute");
        isRequestInProgressOrWait(context, request);
        executor.submit(() -> {
            // False means the request has not been sent yet, so a new Exchanger is built; true
            // means it was sent and later passes only poll the same exchanger.
            boolean isWait = false;
            try {
                // isComplete is static and shared, so stop() or waitResult can end this loop at
                // its next check by setting it to true.
                isComplete.set(false);
                Log.i(context, TAG, "-------------------- TRANSACTION BEGIN ---------------------");

                //начало транзакции
                long beginTime = System.currentTimeMillis();
                // Each transaction starts without an exchanger, so clear() cannot stop one left
                // over from an earlier transaction.
                exchanger = null;
                while (!isComplete.get()) {
                    // Throwing here lands in the generic catch below, which reports the timeout
                    // through onError.
                    if (isTransactionTimeoutHappend(beginTime)) {
                        throw new Exception("Transaction timeout [" + TRANSACTION_TIMEOUT + "] is happend");
                    }

                    Log.v(context, TAG, "currentState=" + currentState);
                    switch (currentState) {
                        // если сервис надо проинициализировать или аутентифицировать
                        case NEED_INIT:
                            // The callback is told which phase is running before each blocking
                            // init or auth call.
                            request.getCallback().onWait(Request.WaitInfo.INIT);
                            init(context);
                            break;
                        case NEED_AUTH:
                            request.getCallback().onWait(Request.WaitInfo.AUTH);
                            auth(context);
                            break;
                        case READY_XCHG:
                            // An ExchangeRequest does not send its own message; it only drains
                            // pending host data through dataExchange and then completes with a
                            // null response.
                            if (request instanceof ExchangeRequest) {
                                try {
                                    dataExchange(context, authData, timeoutOperation);
                                } catch (NeedInitException | XchgException e) {
                                    // After a reset the loop continues, so init or auth runs again
                                    // before the data exchange is retried, and the completion
                                    // below is skipped.
                                    currentState = State.NEED_INIT;
                                    continue;
                                } catch (NeedAuthException e) {
                                    currentState = State.NEED_AUTH;
                                    continue;
                                }
                                request.getCallback().onComplete(null);
                                isComplete.set(true);
                                break;
                            }

                            // The first pass sends the request. Later passes wait 500 ms and then
                            // call exchange on the same exchanger as a ping for the result.
                            if (!isWait) {
                                Log.d(context, TAG, "c -> s (XCHG): " + request.toString());
                                exchanger = new Exchanger(context, isWait, responseClass, signer, timeoutOperation);
                            } else {
                                try {
                                    Thread.sleep(500); //sleep
                                } catch (Exception e) {
                                }
                                Log.v(context, TAG, "c -> s (PING)");
                            }
                            Response response = null;
                            Throwable throwable = null;
                            // The request is serialized for the server version stored by init,
                            // which always runs before the state can become READY_XCHG.
                            try {
                                //обмен данными и получение
                                response = exchanger.exchange(
                                        ReformatRequestFields.serialize(request, initData.getVersionServer()),
                                        authData,
                                        transport);
                            } catch (XchgTimeoutException e) {
                                // No answer has arrived yet: polling mode is switched on and the
                                // loop repeats without calling the callback.
                                isWait = true;
                                continue;
                            } catch (NeedInitException | XchgException e) {
                                // The exception is kept only so the log below can print its stack
                                // trace; the changed state makes the next pass run init or auth
                                // again.
                                currentState = State.NEED_INIT;
                                throwable = e;
                            } catch (NeedAuthException e) {
                                currentState = State.NEED_AUTH;
                                throwable = e;
                            } catch (NeedDataExchaneException e) {
                                // The server needs host data before it can answer. dataExchange
                                // relays that data, and the loop then polls for the original
                                // request's result.
                                Log.v(context, TAG, "Need dataExchange");
                                dataExchange(context, authData, timeoutOperation);
                                isWait = true;
                                continue;
                            }
                            // Three outcomes. A changed state is logged and the loop goes on. A
                            // wait response switches to polling and calls onWait. Anything else is
                            // the final answer and is delivered.
                            if (currentState != State.READY_XCHG) {
                                String exception = (throwable == null) ? "" : android.util.Log.getStackTraceString(throwable);
                                Log.w(context, TAG, "c <- s (XCHG): next state is '" + currentState + "' because got exception: " + exception);
                            } else if (response != null && response.isWait()) {
                                isWait = true;
                                request.getCallback().onWait(Request.WaitInfo.XCHG);
                            } else {
                                // Maps the server's field layout for its version onto the layout
                                // expected by clientVersion before handing the response over.
                                response = ReformatResponseFields.deserialize(response, clientVersion, initData.getVersionServer());
                                Log.d(context, TAG, "c <- s (XCHG): " + ((response != null) ? response.toString() : "null"));
                                request.getCallback().onComplete(response);
                                isComplete.set(true);
                            }
                            break;
                        default:
                            // The three states are all handled above, so this branch is reached
                            // only if the enum gains a state without a case here.
                            throw new ASAPException("Critical error: client logic error.");
                    }
                }
            } catch (NullInitException ignore) {
                request.getCallback().onError(new ASAPException("Failed to send INIT message. There are connection`s problem " +
                        " or wrong server`s settings: cash mode property must be ON."));
            } catch (Exception exception) {
                String state = currentState.toString();
                String message = exception.getMessage();
                if (exception.getCause() != null) {
                    Log.w(context, TAG, exception.getCause().toString());
                }
                Log.w(context, TAG, String.format("Failed to execute %s. Get error: %s", state, message == null ? "" : message));
                request.getCallback().onError(exception);
            } finally {
                // The slot is freed only if this request still owns it. waitResult may already
                // have freed it and a newer request may have claimed it, and freeing it here would
                // let a third request run alongside that newer one.
                isWait = false;
                synchronized (lock) {
                    if (lastRequestProgress == request) {
                        lastRequestProgress = null;
                        requestInProgress = false;
                        isComplete.set(true);
                    }
                }
                Log.i(context, TAG, "--------------------- TRANSACTION END ----------------------");
            }
        });
    }

    /**
     * Waits up to twice the request timeout, for example 120000 ms when the timeout is 60000. The
     * await result is not checked, so a timeout returns normally with neither a response nor an
     * error stored.
     */
    private void waitResult(CountDownLatch resultWaiter) throws ASAPException {
        long DOUBLE_REQUEST_TIMEOUT = 2L * ASAPConfig.getRequestTimeout();
        try {
            resultWaiter.await(DOUBLE_REQUEST_TIMEOUT,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            throw new ASAPException("Sync request: wait interrupt");
        } finally {
            // The slot is freed whether or not the latch was released, so a stuck transaction
            // cannot block new requests for longer than this wait.
            synchronized (lock) {
                lastRequestProgress = null;
                requestInProgress = false;
            }
            // Setting the shared flag makes a transaction loop that is still running stop at its
            // next check.
            isComplete.set(true);
        }
    }

    /**
     * Synchronized on this, not on lock, so synchronous calls queue behind each other without
     * blocking the asynchronous path. The request's callback is replaced, and single-element
     * arrays carry the result out of the anonymous class.
     */
    public synchronized <T_RESPONSE extends Response> T_RESPONSE execute(Context context,
                                                                         Request request,
                                                                         Class<T_RESPONSE> responseClass,
                                                                         int timeoutOperation) throws ASAPException {
        CountDownLatch resultWaiter = new CountDownLatch(1);
        Throwable[] errorRes = new Throwable[1];
        Response[] responseRes = new Response[1];
        request.setCallback(new Request.RequestCallback() {
            @Override
            public void onWait(Request.WaitInfo waitInfo) {
            }

            @Override
            public void onComplete(Response response) {
                responseRes[0] = response;
                resultWaiter.countDown();
            }

            @Override
            public void onError(Throwable e) {
                errorRes[0] = e;
                resultWaiter.countDown();
            }
        });
        executeAsync(context, request, responseClass, timeoutOperation);
        waitResult(resultWaiter);
        // An error with a message is thrown again with only that message, dropping the original
        // type and stack; an error without a message is wrapped as the cause.
        if (errorRes[0] != null) {
            String message = errorRes[0].getMessage();
            if (message != null)
                throw new ASAPException(message);
            else
                throw new ASAPException("Execute exception:", errorRes[0]);
        }
        // Unchecked cast. It yields null when the wait timed out, or when an ExchangeRequest
        // completed with a null response.
        return (T_RESPONSE) responseRes[0];
    }

    public synchronized <T_RESPONSE extends Response> T_RESPONSE execute(Context context,
                                                                         Request request,
                                                                         Class<T_RESPONSE> responseClass) throws ASAPException {
        // Uses a 500 ms operation timeout when none is given.
        return execute(context, request, responseClass, 500);
    }


    /**
     * Открываем внешнее приложение asapServer для настройки его по необходимости
     *
     * @param context
     */
    public void openSettings(@NonNull Context context) {
        // Looks up the launcher intent of the fixed default server package, not the configurable
        // one. If the app is missing, the toast is posted to the main looper because this method
        // may be called from a background thread.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.torrovik.cardterminal");
        if (launchIntent == null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, "Cannot start Aria.POS", Toast.LENGTH_LONG).show());
        } else {
            // NEW_TASK is required when the context is not an Activity; the SETTINGS extra asks
            // the launched app to open its settings.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("SETTINGS", true);
            context.startActivity(launchIntent);
        }

    }

    /**
     * Сброс данных по ASAP клиенту
     */
    public void clear() {
        // Sends the next request back through init and auth, and stops whatever initializer,
        // authenticator or exchanger is running. Neither the in-progress slot nor the lock is
        // touched.
        currentState = State.NEED_INIT;

        if (serverCertificateChain != null) {
            // The list is emptied in place; lists already returned by getServerCertificates are
            // clones and keep their contents.
            serverCertificateChain.clear();
        }

        if (initializer != null) {
            initializer.stop();
        }

        if (authenticator != null) {
            authenticator.stop();
        }
        if (exchanger != null) {
            exchanger.stop();
        }


        initData = null;
        authData = null;
    }

    /**
     * Claims the slot without waiting and without recording lastRequestProgress, then runs init
     * and auth on the caller's thread until the state is READY_XCHG.
     */
    public List<Certificate> getServerCertificates(Context context) throws ASAPException {
        startService(context);

        synchronized (lock) {
            if (requestInProgress) {
                throw new OtherRequestInProgressException("Other request in progress");
            } else {
                requestInProgress = true;
            }
        }

        try {
            LABEL:
            do {
                switch (currentState) {
                    // если сервис надо проинициализировать или аутентифицировать
                    case NEED_INIT:
                        init(context);
                        break;
                    case NEED_AUTH:
                        auth(context);
                        break;
                    case READY_XCHG:
                        // Leaves the loop at once when the client is already ready, so no new init
                        // or auth is done.
                        break LABEL;
                    default:
                        throw new ASAPException("Critical error: client logic error.");
                }
            } while (currentState != State.READY_XCHG);

            // Returns a copy so callers cannot change the chain held here, and clear() cannot
            // empty the caller's list.
            return X509Utils.cloneCetificates(serverCertificateChain);
        } finally {
            synchronized (lock) {
                // Freed in finally, so a failed init or auth does not leave the client marked as
                // busy.
                requestInProgress = false;
            }
        }
    }

    /**
     * Метод останавливает поток из другого потока
     */
    public void stop() {
        // Ends the current transaction loop at its next check, stops the transport, and asks the
        // background exchange loop to stop if it is running.
        isComplete.set(true);
        if (transport != null) {
            transport.stop();
        }
        if (isStartExchange.get()) {
            isStopExchange.set(true);
        }
    }

    public void reversal() {

    }

    public void enableLog(Context context) {
        Preferences.saveDataBoolean(context, "LOG_ENABLE", true);
    }

    public void disableLog(Context context) {
        Preferences.saveDataBoolean(context, "LOG_ENABLE", false);
    }

    public void setHourCertValidationStock(int hourValidationStock) {
        X509Utils.setHourCertValidationStock(hourValidationStock);
    }

    public void finish(Context context) {
        // Any receiver registered for FINISH_ACTION gets this broadcast; the client takes no other
        // action.
        Intent intent = new Intent();
        intent.setAction(FINISH_ACTION);
        context.sendBroadcast(intent);
    }

    /**
     * Логический экзекьютор
     */
    ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    /**
     * isStartExchange is true while the background loop thread is alive; isStopExchange asks that
     * loop to exit after its current pass.
     */
    private AtomicBoolean isStartExchange = new AtomicBoolean(false);
    private AtomicBoolean isStopExchange = new AtomicBoolean(false);

    /**
     * The request that owns the slot. Non-exchange requests use it to wait out a background
     * exchange, and a finishing transaction uses it to check that it still owns the slot.
     */
    private Request lastRequestProgress = null;
    private Thread threadExchange = null;

    /**
     * The stop flag is cleared before checking whether a loop is running. A loop that was asked to
     * stop but has not yet checked the flag therefore keeps going, instead of a second thread
     * being started.
     */
    public void startExchange(Context context, int timeoutExchange) {
        isStopExchange.set(false);
        if (!isStartExchange.get()) {
            Log.i(context, TAG, "Start exchange");

            threadExchange = new Thread(() -> {
                while (!isStopExchange.get()) {

                    try {
                        // Each pass runs one synchronous ExchangeRequest. If any request holds the
                        // slot, isRequestInProgressOrWait throws at once and the pass is only
                        // logged, so background polls never queue behind other work.
                        execute(context, new ExchangeRequest(), ExchangeResponse.class, 500);
                    } catch (OtherRequestInProgressException e) {
                        Log.i(context, TAG, "execute exchange not need");
                    } catch (ASAPException e) {
                        Log.i(context, TAG, "execute exchange exception - " + e.getMessage());
                    }

                    try {
                        // Pause between passes; with a value of 1000, the loop polls the server
                        // about once a second plus the time each exchange takes.
                        Thread.sleep(timeoutExchange);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(context, TAG, "Stop exchange");
                // Cleared when the loop exits, so the next startExchange call starts a new thread.
                isStartExchange.set(false);
            });

            threadExchange.start();
            isStartExchange.set(true);
        }
    }

    /**
     * If the slot is free, it is claimed. If it is busy, an ExchangeRequest fails at once. Any
     * other request waits, checking every 200 ms, but only if the owner is an ExchangeRequest;
     * when the owner is something else, it fails too. For example, a sale request arriving during
     * a background poll waits; a second sale request during a sale fails.
     */
    private void isRequestInProgressOrWait(Context context, Request request) throws OtherRequestInProgressException {
        Log.i(context, TAG, "isRequestInProgressOrWait: requestInProgress = " + requestInProgress + "; lastRequestProgress = " + lastRequestProgress + "; request = " + request);
        synchronized (lock) {
            if (!requestInProgress) {
                lastRequestProgress = request;
                requestInProgress = true;
                return;
            }
        }
        if (request instanceof ExchangeRequest) {
            throw new OtherRequestInProgressException();
        }
        if (lastRequestProgress instanceof ExchangeRequest) {
            Log.i(context, TAG, "isRequestInProgressOrWait: need wait exchange end");
            while (true) {
                synchronized (lock) {
                    if (!requestInProgress) {
                        lastRequestProgress = request;
                        requestInProgress = true;
                        return;
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        throw new OtherRequestInProgressException();
    }

    /**
     * Метод инициализирует клиента
     *
     * @param context
     * @throws ASAPException
     */
    private void init(Context context) throws ASAPException {
        // Up to three attempts with a 2 s pause between them. The counter goes 3 to 2 on the first
        // try, then 1, then 0. A failure with the counter at 0 is thrown again, so at most two
        // pauses happen.
        int initCount = MAX_INIT_TRY_COUNT;
        while (initCount-- > 0) {
            try {
                initializer = new Initializer<>(context);
                initData = initializer.init(clientCertificateChain, signer, transport);
                // The server's chain is kept here for getServerCertificates.
                this.serverCertificateChain = initData.getServerCertificates();
                break;
            } catch (ASAPException initException) {
                Log.w(context, TAG, "ASAPException: " + initException);
                if (initCount <= 0) {
                    throw initException;
                }
                try {
                    Thread.sleep(2000); //sleep
                } catch (Exception ignore) {
                }
            }
        }
        // Reached only through the break after a successful attempt; a failure that runs out of
        // tries throws before this line.
        currentState = State.NEED_AUTH;
    }


    /**
     * Метод антенцифицирует клиента
     *
     * @param context
     * @throws ASAPException
     */
    private void auth(Context context) throws ASAPException {
        // Each call builds a new authenticator. NeedInitException sends the state back to
        // NEED_INIT without throwing, so the caller's loop runs init again; other ASAPExceptions
        // propagate and end the transaction.
        authenticator = new Authenticator<>(context, signer);
        try {
            authData = authenticator.auth(initData, signer, transport);
        } catch (NeedInitException e) {
            currentState = State.NEED_INIT;
            return;
        }

        currentState = State.READY_XCHG;
    }

    /**
     * Repeats a relay cycle until the server answers that no data exchange is needed. Each cycle
     * fetches a pending HTTP request from the server, runs it through hostDataExchanger, and sends
     * the result back with SetDataExchanger.
     */
    private void dataExchange(Context context, Authenticator.AuthData authData, int timeoutOperation) throws ASAPException {
        if (hostDataExchanger == null) {
            throw new ASAPException("Host data exchanger not set");
        }
        // Marks the start of the window within which failures of the host exchanger are retried.
        long beginTime = System.currentTimeMillis();
        while (true) {
            GetDataExchanger<Body.Field_V2> exchanger = new GetDataExchanger<>(context, signer, timeoutOperation);
            GetDataExchangeResponse response = null;

            try {
                response = exchanger.exchange(authData, transport);
            } catch (NotNeedDataExchaneException e) {
                return;
            }

            HostData hostDataRequest = null, hostDataResponse = null;

            // The server's pending request is copied into HostData as address, method, headers and
            // raw bytes for the host side to carry out.
            hostDataResponse = new HostData(response.getHttpAddress(), response.getHttpMethod(), response.getHttpHeader(), response.getHttpDataBytes());

            Log.d(context, TAG, "hostDataResponse: " + hostDataResponse);

            try {
                hostDataRequest = hostDataExchanger.exchange(hostDataResponse);
            } catch (ASAPException e) {
                Log.w(context, TAG, "ASAPException: " + e);
                // Host failures are retried with a fresh fetch until the request timeout runs out
                // from beginTime; with a 60000 ms timeout, failures 59 s in are retried and ones
                // after 60 s are thrown.
                if (isTransactionTimeoutHappend(beginTime)) {
                    throw e;
                }
                continue;
            }
            Log.d(context, TAG, "hostDataExchanger.exchange return: " + hostDataRequest);
            SetDataExchanger<Body.Field_V2> setDataExchanger = new SetDataExchanger<>(context, signer, timeoutOperation);
            SetDataExchangeResponse setDataExchangeResponse = null;
            try {
                // The host result goes back as Base64 data plus its error value. A failure here is
                // only logged, and the loop asks the server again.
                setDataExchangeResponse = setDataExchanger.exchange(hostDataRequest.getDataAsBase64(), hostDataRequest.getError(), authData, transport);
            } catch (ASAPException e) {
                Log.w(context, TAG, "ASAPException: " + e);
            }
        }
    }

    /**
     * Метод проверяет, что транзакция еще не выполняется
     */
    private void checkRequestInProgress() throws OtherRequestInProgressException {
        // Reads the flag under lock. Setters call this before taking the lock themselves, so the
        // check and their update are separate steps.
        if (requestInProgress()) {
            throw new OtherRequestInProgressException("Other request in progress");
        }
    }

    private boolean requestInProgress() {
        synchronized (lock) {
            return requestInProgress;
        }
    }

    /**
     * Logs version and transport details, then starts the server service class in the configured
     * package. The intent carries the client app package and activity as extras. On Android 8.0
     * (API 26) and later, startForegroundService is used because background apps may not start
     * ordinary services there.
     */
    public void startService(Context context) {
        Log.i(context, TAG, "===================== NEW ASAP CLIENT ======================");
        Log.i(context, TAG, "ASAP versions: library-1.5.26 protocol-" + protocolVersion + " client-" + clientVersion);
        // transport must be non-null here, since its type is read for the log line.
        Log.d(context, TAG, String.format("Transport: %s", transport.getType().name()));
        final ComponentName componentName = new ComponentName(getAsapServerPackage(), "com.torrovik.cardterminal.CashboxService");
        Intent intent = new Intent();
        intent.putExtra("CLIENT_APP_PACKAGE", clientAppPackage);
        intent.putExtra("CLIENT_APP_PACKAGE_ACTIVITY", clientAppActivity);
        intent.setComponent(componentName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
