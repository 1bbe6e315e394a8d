/*
 * Base for services that reach a server through a native curl bridge rather than an HTTP client
 * library. internalInit stores the context and the host returned by getApiUrl; execute and
 * executeGetFile then pass that host, a path, the body and the numeric Destination to
 * NativeBridge. Subclasses hand each RemoteResult to checkResponse with a parser. It either parses
 * the result or turns it into a NetworkException whose error code is tagged with the subclass's
 * destination module.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.torrovik.common.T2PRemoteService;
import com.torrovik.common.exceptions.IncorrectAddressException;
import com.torrovik.common.exceptions.NetworkErrors;
import com.torrovik.common.exceptions.NotInitializedException;
import com.sdk.common.exception.NetworkException;

public abstract class BaseCurlRemoteService extends T2PRemoteService {

    /**
     * Each constant's value, not its ordinal, is the number given to NativeBridge together with
     * the host and path.
     */
    protected enum Destination {
        CA(0),
        ARIA(1);

        public final int value;

        Destination(int value) {
            this.value = value;
        }
    }

    ;
    protected Context context;
    /**
     * Stays empty until internalInit runs, so requests sent before then carry an empty host.
     */
    private String host = "";

    protected abstract Destination destination();

    @Override
    protected void stop() {
    }

    /**
     * The bridge's result is returned unchecked; callers pass it to checkResponse to get either
     * parsed data or an exception.
     */
    protected RemoteResult execute(String path, String request, Destination destination) throws NotInitializedException, NetworkException {
        RemoteResult result = new NativeBridge().sendRequest(host, path, request, destination.value, context);
        return result;
    }

    protected boolean executeGetFile(String pathWithParams, String pathToSave, Destination destination) {
        return new NativeBridge().downloadToFile(host, pathWithParams, pathToSave, destination.value, context);
    }

    @Override
    protected void internalInit(Context context) throws IncorrectAddressException {
        this.context = context;
        host = getApiUrl(context);
    }

    /**
     * Success needs all three: a non-null result, HTTP 200 and curl code 0. The parser runs only
     * in that case, so it never sees the body of a failed call.
     */
    protected <T> T checkResponse(RemoteResult result, JsonResponseParser<T> parser) throws NetworkException {
        if (result != null && result.httpCode == 200 && result.errorCurlCode == 0) {
            return parser.parse();
        }
        throw buildException(result);
    }

    /**
     * Despite the parameter name, callers pass the curl error code, which is compared with
     * libcurl's codes 60, 58 and 35.
     */
    protected final boolean isFailSSLVerification(int httpCode) {
        return httpCode == CurlErrors.CURLE_PEER_FAILED_VERIFICATION ||
                httpCode == CurlErrors.CURLE_SSL_CERTPROBLEM ||
                httpCode == CurlErrors.CURLE_SSL_CONNECT_ERROR;
    }

    /**
     * The checks run in order, so a curl failure wins over the HTTP status: a result with curl
     * code 7 and HTTP code 0 reports the curl code, not HTTP_ERROR.
     */
    private NetworkException buildException(RemoteResult remoteResult) {
        if (remoteResult == null) {
            return new NetworkException(createNetworkError(CurlNetworkErrors.RESULT_ERROR, destination()));
        }
        if (remoteResult.errorCurlCode != 0) {
            return new NetworkException(createNetworkError(remoteResult.errorCurlCode, destination()));
        }
        if (remoteResult.httpCode != 200) {
            return new NetworkException(NetworkErrors.HTTP_ERROR, String.valueOf(remoteResult.httpCode));
        }
        if (remoteResult.responseBody == null) {
            return new NetworkException(NetworkErrors.EMPTY_RESPONSE);
        }
        return new NetworkException(createNetworkError(CurlNetworkErrors.UNKNOWN_ERROR, destination()));
    }

    /**
     * Destination has only two values, so one of the first two branches is always taken.
     */
    private CurlNetworkErrors createNetworkError(int code, Destination destination) {
        if (destination == Destination.ARIA) {
            return new AriaCurlNetworkErrors(code);
        } else if (destination == Destination.CA) {
            return new CaCurlNetworkErrors(code);
        } else {
            return null;
        }
    }

    protected static class CurlErrors {
        public static final int CURLE_PEER_FAILED_VERIFICATION = 60;
        public static final int CURLE_SSL_CERTPROBLEM = 58;
        public static final int CURLE_SSL_CONNECT_ERROR = 35;
    }

    /**
     * UNKNOWN_ERROR and RESULT_ERROR are codes this class assigns itself when there is no usable
     * curl code; they are stored in the same field as real curl codes.
     */
    public static abstract class CurlNetworkErrors implements ErrorCode {
        public static final int UNKNOWN_ERROR = 100;
        public static final int RESULT_ERROR = 101;
        private final int code;

        CurlNetworkErrors(int code) {
            this.code = code;
        }

        @Override
        public int getValue() {
            return code;
        }
    }

    public static class AriaCurlNetworkErrors extends CurlNetworkErrors {
        AriaCurlNetworkErrors(int code) {
            super(code);
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_CURL_ARIA;
        }

        @Override
        public String code() {
            // Combines module and code as module value times 1000 plus code; for example, a module
            // value of 3 and curl code 60 give "3060".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

    public static class CaCurlNetworkErrors extends CurlNetworkErrors {
        CaCurlNetworkErrors(int code) {
            super(code);
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_CURL_CA;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

    /**
     * Any exception thrown by parseInternal, including a runtime one from Gson, is reported as
     * NetworkErrors.JSON_SYNTAX, and the original cause is dropped.
     */
    protected static abstract class JsonResponseParser<T> {
        public T parse() throws NetworkException {
            try {
                return parseInternal();
            } catch (Exception e) {
                throw new NetworkException(NetworkErrors.JSON_SYNTAX);
            }
        }

        public abstract T parseInternal();
    }
}
