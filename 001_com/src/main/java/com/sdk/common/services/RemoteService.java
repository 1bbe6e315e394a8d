/*
 * Wraps a Retrofit service of type T_REMOTE_SERVICE behind an OkHttp client that is built from a
 * subclass's RemoteConfig, Gson and registered interceptors. The constructor calls
 * updateInterceptors, so subclasses register interceptors before any client exists. After that,
 * init, reload and reinit build the client and service under serviceLock, and they add TLS with
 * the terminal's private key, terminal certificate and root certificate when the API URL contains
 * "https:". Subclasses run requests through execute or downloadFile by passing an HttpCallFactory
 * whose call is created while the lock is held. Failures become NetworkException codes or false
 * results.
 */
package com.sdk.common.services;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.torrovik.common.exceptions.IncorrectAddressException;
import com.torrovik.common.exceptions.NetworkErrors;
import com.torrovik.common.exceptions.NotInitializedException;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Level;
import com.torrovik.utils.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.sdk.common.services.exception.IncorrectMacException;
import com.sdk.common.utils.CertUtils;
import com.sdk.common.utils.RandomGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RouteException;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class RemoteService<T_REMOTE_SERVICE> {

    /**
     * Uses the runtime class, so log entries name the concrete subclass rather than RemoteService.
     */
    protected final String TAG = this.getClass().getCanonicalName();

    /**
     * Replaced by internalInit only after Retrofit builds successfully, and stays null until then.
     * Subclasses read it inside HttpCallFactory.getHttpCall, which execute and downloadFile invoke
     * while holding serviceLock.
     */
    protected T_REMOTE_SERVICE service;
    /**
     * Kept so that stop can cancel the calls of the current client before a rebuild.
     */
    private OkHttpClient client;
    private final Class<T_REMOTE_SERVICE> type;
    /**
     * Never reset to false in this class. init skips rebuilding once this is true, while reload
     * and reinit rebuild regardless.
     */
    private boolean initialized = false;
    /**
     * Guards service, client and initialized across init, reload, reinit and the creation of
     * calls.
     */
    private final Object serviceLock = new Object();

    /**
     * Keyed by the interceptor's canonical class name, so registering the same kind twice replaces
     * the earlier entry. HashMap gives no iteration order, so the order in which internalInit adds
     * them is unspecified.
     */
    private HashMap<String, Interceptor> interceptors = new HashMap<>();

    /**
     * Runs from the base constructor, before the subclass's field initializers, so implementations
     * must not depend on the subclass's own instance fields.
     */
    public abstract void updateInterceptors();

    protected RemoteService(Class<T_REMOTE_SERVICE> type) {
        this.type = type;
        updateInterceptors();
    }

    /**
     * Builds the client only on the first successful call, and later calls do nothing. If
     * internalInit throws, it never reaches the point where initialized is set, so a later init
     * tries again.
     */
    public void init(Context context) throws IncorrectAddressException {
        synchronized (serviceLock) {
            if (!initialized) {
                internalInit(context);
                initialized = true;
            }
        }
    }

    /**
     * Cancels running calls, saves the new address through the RemoteConfig, then rebuilds. A bad
     * address propagates IncorrectAddressException and leaves the previous service object in
     * place.
     */
    public void reload(Context context, String newIp, AddressType newAddressType, String newPort, Protocol newProtocol) throws IncorrectAddressException {
        synchronized (serviceLock) {
            stop();    
            getRemoteConfig().updateApiUrl(context, newIp, newAddressType, newPort, newProtocol);
            internalInit(context);
        }
    }

    /**
     * Rebuilds from the stored config and swallows any failure, so callers cannot tell whether the
     * rebuild succeeded.
     */
    public void reinit(Context context) {
        synchronized (serviceLock) {
            stop();
            try {
                internalInit(context);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * The call is created under the lock but executed outside it, so a reload waits only for call
     * creation, not for the request. A call cancelled by stop surfaces through the catch below as
     * a NetworkException.
     */
    protected <T_RESPONSE> T_RESPONSE execute(HttpCallFactory<T_RESPONSE> httpCallFactory) throws NotInitializedException, NetworkException {
        Call<T_RESPONSE> call;
        synchronized (serviceLock) {
            if (service == null || !initialized)
                throw new NotInitializedException();
            call = httpCallFactory.getHttpCall();
        }
        // The default HttpCallFactory returns null, so a factory that does not override
        // getHttpCall yields null here rather than an error.
        if (call == null) {
            return null;
        }
        Response<T_RESPONSE> response;
        try {
            response = call.execute();
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new NetworkException(getNetworkErrorCode(e));
        }
        T_RESPONSE body = response.body();
        // A non-2xx status is reported with its code as text, for example 404 becomes "404". The
        // null-body check applies only to successful responses.
        if (!response.isSuccessful()) {
            throw new NetworkException(NetworkErrors.HTTP_ERROR, String.valueOf(response.code()));
        } else if (body == null) {
            throw new NetworkException(NetworkErrors.EMPTY_RESPONSE);
        }
        return body;
    }

    /**
     * downloadFile polls this before each read of up to 4096 bytes.
     */
    public interface Canceller {
        boolean cancelled();
    }

    /**
     * Lookups compare exact classes, not the inheritance chain. For example, Gson's
     * JsonSyntaxException, a subclass of JsonParseException, falls back to NETWORK instead of
     * JSON_SYNTAX.
     */
    private HashMap<Class<? extends Exception>, NetworkErrors> mapNetworkErrors = new HashMap<Class<? extends Exception>, NetworkErrors>() {
        {
            put(ConnectException.class, NetworkErrors.CONNECTION);
            put(SocketTimeoutException.class, NetworkErrors.SOCKET_TIMEOUT);
            put(SocketException.class, NetworkErrors.SOCKET);
            put(RouteException.class, NetworkErrors.ROUTE);
            put(RuntimeException.class, NetworkErrors.RUNTIME);
            put(UnknownHostException.class, NetworkErrors.UNKNOWN_HOST);
            put(SSLPeerUnverifiedException.class, NetworkErrors.SSL_PEER_UNVERIFIED);
            put(SSLHandshakeException.class, NetworkErrors.SSL_HANDSHAKE);
            put(SSLProtocolException.class, NetworkErrors.SSL_PROTOCOL);
            put(SSLException.class, NetworkErrors.SSL);
            put(UnknownServiceException.class, NetworkErrors.UNKNOWN_SERVICE);
            put(ConnectionShutdownException.class, NetworkErrors.CONNECTION_SHUTDOWN);
            put(JsonParseException.class, NetworkErrors.JSON_SYNTAX);
            put(IncorrectMacException.class, NetworkErrors.ARIA_INCORRECT_MAC);
        }
    };

    /**
     * Example: a ConnectException maps to CONNECTION even though it is a SocketException, and an
     * IllegalStateException maps to NETWORK, not RUNTIME, because no superclass entry is
     * consulted.
     */
    private NetworkErrors getNetworkErrorCode(Exception e) {
        if (mapNetworkErrors.containsKey(e.getClass()))
            return mapNetworkErrors.get(e.getClass());
        return NetworkErrors.NETWORK;
    }

    /**
     * Returns false for a null call, a non-success response, a null body, a file that cannot be
     * created, or an I/O error. It returns true when the stream ends or when the canceller reports
     * true, so a cancelled download returns true with a partial file. extanded chooses append over
     * overwrite.
     */
    protected boolean downloadFile(HttpCallFactory<ResponseBody> httpCallFactory, String folderPath, String fileName, Canceller canceller, boolean extanded) throws NotInitializedException {
        Call<ResponseBody> call;
        try {
            synchronized (serviceLock) {
                if (service == null || !initialized) {
                    throw new NotInitializedException();
                }
                call = httpCallFactory.getHttpCall();
            }
            if (call == null) {
                return false;
            }
            Response<ResponseBody> response = call.execute();
            if (response != null && response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    return false;
                }
                // An existing file is reused as is. It is truncated when extanded is false and
                // appended to when it is true.
                File file = new File(folderPath, fileName);
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        responseBody.close();
                        return false;
                    }
                }
                InputStream is = null;
                OutputStream os = null;
                try {
                    byte[] fileReader = new byte[4096];
                    is = responseBody.byteStream();
                    os = new FileOutputStream(file, extanded);
                    // Checks the canceller before every read. Data already written stays in the
                    // file and is flushed after a cancel.
                    while (!canceller.cancelled()) {
                        int read = is.read(fileReader);
                        if (read == -1) {
                            break;
                        } else {
                            os.write(fileReader, 0, read);
                        }
                    }
                    os.flush();
                    return true;
                } catch (IOException e) {
                    return false;
                } finally {
                    // The two closes are separate, so a failure closing the input still lets the
                    // output close.
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                return false;
            }
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns null if any GeneralSecurityException occurs, and addSSL then leaves TLS
     * unconfigured. The trust managers here come from the same root certificate as the ones addSSL
     * builds, but they are separate objects.
     */
    private SSLContext getSSLContext(Context context) {
        SSLContext sslContext = null;
        try {
            TrustManager[] trustAllCerts = trustManagerForCertificates(context);
            KeyManager[] km = keyManager(context);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(km, trustAllCerts, null);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    /**
     * Stores the terminal's private key under alias "0", protected by keyStorePassword and paired
     * with the terminal certificate. If the key or certificate cannot be loaded, the store stays
     * empty and no client certificate is available.
     */
    private KeyManager[] keyManager(Context context) throws GeneralSecurityException {
        char[] password = keyStorePassword.toCharArray();
        KeyStore keyStore = newEmptyKeyStore(password);
        try {
            keyStore.setKeyEntry(String.valueOf(0),
                    CertUtils.convertRSAPrivateKeyToJava(AbstractTerminal.getInstance().getCryptoDevice().getRKL().getPrivateKey(context)),
                    password,
                    new Certificate[]{CertUtils.convertFromBouncyToJava(RKLUtils.getTerminalCertX509(context))});
        } catch (LoadPrivateKeyException e) {
            Logger.instance().w(TAG, "Key manager failed to load private key. Load new certificates.");
        } catch (KeyStoreException | TerminalCertificateNotExistsException e) {
            Logger.instance().w(TAG, "While loading private key has happened exception: " + Log.getStackTraceString(e));
        }
        // Must be initialised with the same password used for the key entry above, or the key
        // cannot be recovered.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        return keyManagerFactory.getKeyManagers();
    }

    /**
     * addSSL replaces this with 32 hex characters from 16 random bytes before any store is built.
     * Both stores and the key manager factory read it.
     */
    private String keyStorePassword = "";

    /**
     * Puts the root certificate under alias "0" as the only trust anchor. If it is missing, the
     * trust store has no entries.
     */
    private TrustManager[] trustManagerForCertificates(Context context) throws GeneralSecurityException {
        char[] password = keyStorePassword.toCharArray(); // Any password will work.
        KeyStore keyStore = newEmptyKeyStore(password);
        try {
            Certificate rootCert = CertUtils.convertFromBouncyToJava(RKLUtils.getRootCertX509(context));
            keyStore.setCertificateEntry(String.valueOf(0), rootCert);
        } catch (RootCertificateNotExistsException e) {
            e.printStackTrace();
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        return trustManagerFactory.getTrustManagers();
    }

    /**
     * Loading from a null stream yields an empty store. An IOException is not expected for null
     * input, so it is rethrown as an AssertionError.
     */
    private KeyStore newEmptyKeyStore(char[] password) throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = null; // By convention, 'null' creates an empty key store.
            keyStore.load(in, password);
            return keyStore;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Generates a fresh store password on every client build. OkHttp needs an X509TrustManager
     * alongside the socket factory, so the first trust manager is cast to that type.
     */
    private void addSSL(Context context, OkHttpClient.Builder builder) {
        keyStorePassword = ByteUtils.bytesToHexString(RandomGenerator.generateRandom(16));
        TrustManager[] trustAllCerts = null;
        SSLContext sslContext = null;
        TrustManager trustManager = null;
        sslContext = getSSLContext(context);
        try {
            trustAllCerts = trustManagerForCertificates(context);
            if (trustAllCerts != null && trustAllCerts.length > 0) {
                trustManager = trustAllCerts[0];
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // Both are required. If either is missing, the builder keeps OkHttp's default TLS
        // settings.
        if (sslContext != null && trustManager != null) {
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManager)
                    .hostnameVerifier((s, sslSession) -> true);
        }
    }

    /**
     * Cancels queued and running calls of the current client only. The client object itself is
     * replaced later by internalInit.
     */
    private void stop() {
        if (client != null)
            client.dispatcher().cancelAll();
    }

    protected abstract Gson getGson();

    /**
     * BASIC always stays BASIC. Any other requested level becomes BODY when the logger is at DEBUG
     * or VERBOSE, and BASIC otherwise. For example, requesting BODY while the logger is at a
     * non-debug level yields BASIC.
     */
    private HttpLoggingInterceptor.Level calculateLogLevel(HttpLoggingInterceptor.Level level) {
        if (level == HttpLoggingInterceptor.Level.BASIC)
            return HttpLoggingInterceptor.Level.BASIC;
        Level loggerLevel = Logger.instance().getLoggerSettings().getLevel();
        if (loggerLevel == Level.DEBUG || loggerLevel == Level.VERBOSE) {
            return HttpLoggingInterceptor.Level.BODY;
        } else {
            return HttpLoggingInterceptor.Level.BASIC;
        }
    }

    protected abstract RemoteConfig getRemoteConfig();

    protected void addHttpInterceptor(HttpLoggingInterceptor.Level level) {
    }

    protected void addHttpInterceptor() {
        addHttpInterceptor(HttpLoggingInterceptor.Level.BODY);
    }

    /**
     * Registered under the class's canonical name, so repeated calls keep a single instance.
     */
    protected void addMacInterceptor() {
        MacInterceptor interceptor = new MacInterceptor();
        interceptors.put(MacInterceptor.class.getCanonicalName(), interceptor);
    }

    protected void addCustomLoggingInterceptor() {
        CustomLoggingInterceptor interceptor = new CustomLoggingInterceptor();
        interceptors.put(CustomLoggingInterceptor.class.getCanonicalName(), interceptor);
    }

    /**
     * Steps run in this order: timeouts in seconds, every registered interceptor, TLS when the URL
     * asks for it, then the client, then Retrofit. Any failure while building Retrofit, such as a
     * malformed base URL, becomes IncorrectAddressException after client has already been
     * replaced.
     */
    private void internalInit(Context context) throws IncorrectAddressException {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(getRemoteConfig().getConnectionTimeout(), TimeUnit.SECONDS)
                .readTimeout(getRemoteConfig().getReadTimeout(), TimeUnit.SECONDS);

        for (Interceptor interceptor : interceptors.values()) {
            clientBuilder.addInterceptor(interceptor);
        }

        String ip = getRemoteConfig().getApiUrl(context);
        // The match is case-sensitive and checks for the substring anywhere in the URL.
        if (ip != null && ip.contains("https:")) {
            addSSL(context, clientBuilder);
        }

        client = clientBuilder.build();

        Retrofit retrofit;
        try {
            Gson gson = getGson();
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(getRemoteConfig().getApiUrl(context))
                    .client(client);
            // Without a Gson converter, service methods must return types Retrofit handles on its
            // own, such as ResponseBody.
            if (gson != null)
                builder.addConverterFactory(GsonConverterFactory.create(getGson()));
            retrofit = builder.build();
        } catch (Exception e) {
            throw new IncorrectAddressException();
        }
        service = retrofit.create(type);
        initialized = true;
    }

    /**
     * Non-static, so anonymous subclasses declared in subclasses can reach service. The null
     * default makes execute return null and downloadFile return false.
     */
    protected abstract class HttpCallFactory<T_RESPONSE> {
        public Call<T_RESPONSE> getHttpCall() {
            return null;
        }
    }

}
