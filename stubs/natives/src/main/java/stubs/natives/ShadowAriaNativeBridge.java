// Stand-in: the native5 library behind com.sdk.common.services.aria.NativeBridge (HTTP(S) requests made with OkHttp, failures as curl error codes).
package stubs.natives;

import android.content.Context;

import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.services.aria.NativeBridge;
import com.sdk.common.services.aria.RemoteResult;
import com.sdk.common.utils.CertUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@Implements(value = NativeBridge.class, isInAndroidSdk = false)
public class ShadowAriaNativeBridge {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** Curl's codes for the failures a request can meet. */
    static final int CURLE_URL_MALFORMAT = 3, CURLE_COULDNT_RESOLVE_HOST = 6, CURLE_COULDNT_CONNECT = 7,
            CURLE_OPERATION_TIMEDOUT = 28, CURLE_SSL_CONNECT_ERROR = 35, CURLE_RECV_ERROR = 56,
            CURLE_PEER_FAILED_VERIFICATION = 60;

    /** Posts postData to url/filePath; the answer's status and text, or the curl code of the failure. */
    @Implementation
    protected RemoteResult c(String url, String filePath, String postData, int waitForResponce, Context context) {
        try {
            Request request = new Request.Builder().url(join(url, filePath))
                    .post(RequestBody.create(JSON, postData == null ? "" : postData)).build();
            try (Response response = client(context).newCall(request).execute()) {
                return new RemoteResult(response.code(), 0, response.body() != null ? response.body().string() : null);
            }
        } catch (Exception e) {
            return new RemoteResult(0, curlCode(e), null);
        }
    }

    /** Gets url/urlPath into filePath; true when the server answered 200 and the file was written. */
    @Implementation
    protected boolean d(String url, String urlPath, String filePath, int waitForResponce, Context context) {
        try (Response response = client(context).newCall(new Request.Builder().url(join(url, urlPath)).build()).execute()) {
            if (response.code() != 200 || response.body() == null) {
                return false;
            }
            try (InputStream in = response.body().byteStream()) {
                Files.copy(in, Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Each request opens its own connection here, so there is nothing to reset. */
    @Implementation
    protected void e() {
    }

    @Implementation
    protected void g(int key, byte value) {
        ShadowNativeBridge.setTokenBits(key, value);
    }

    private static String join(String url, String path) {
        return url.endsWith("/") || path.startsWith("/") ? url + path : url + "/" + path;
    }

    /** Trusts the root certificate the terminal holds, or the system's when it holds none. */
    private static OkHttpClient client(Context context) throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS);
        KeyStore roots = null;
        try {
            java.security.cert.Certificate root = CertUtils.convertFromBouncyToJava(RKLUtils.getRootCertX509(context));
            roots = KeyStore.getInstance(KeyStore.getDefaultType());
            roots.load(null, null);
            roots.setCertificateEntry("root", root);
        } catch (Exception noRoot) {
            // system trust
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(roots);
        TrustManager[] trustManagers = factory.getTrustManagers();
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trustManagers, null);
        return builder.sslSocketFactory(ssl.getSocketFactory(), (X509TrustManager) trustManagers[0])
                .hostnameVerifier((host, session) -> true).build();
    }

    private static int curlCode(Exception e) {
        if (e instanceof IllegalArgumentException) return CURLE_URL_MALFORMAT;
        if (e instanceof UnknownHostException) return CURLE_COULDNT_RESOLVE_HOST;
        if (e instanceof ConnectException) return CURLE_COULDNT_CONNECT;
        if (e instanceof SocketTimeoutException) return CURLE_OPERATION_TIMEDOUT;
        if (e instanceof SSLPeerUnverifiedException) return CURLE_PEER_FAILED_VERIFICATION;
        if (e instanceof SSLException) {
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                if (cause instanceof CertificateException) return CURLE_PEER_FAILED_VERIFICATION;
            }
            return CURLE_SSL_CONNECT_ERROR;
        }
        // Every other failure becomes 56, whereas curl itself gives distinct codes, such as 52
        // when the server sends nothing.
        return CURLE_RECV_ERROR;
    }
}
