package com.sdk.common.services.aria;

/**
 * Result of one request made through NativeBridge: HTTP status, curl error code (0 = none) and
 * the response text.
 */
public class RemoteResult {
    public int httpCode;
    public int errorCurlCode;
    public String responseBody;

    public RemoteResult(int httpCode, int errorCurlCode, String responseBody) {
        this.httpCode = httpCode;
        this.errorCurlCode = errorCurlCode;
        this.responseBody = responseBody;
    }
}
