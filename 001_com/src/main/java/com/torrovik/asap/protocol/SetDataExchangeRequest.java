/*
 * Data bean carrying an HTTP payload as Base64 text in field 3004 and an integer error code in
 * field 3005; getHttpDataBytes decodes the payload back into raw bytes.
 */
package com.torrovik.asap.protocol;

import android.util.Base64;

public class SetDataExchangeRequest {

    @ASAPField(fieldCode = 3004, format = Format.B64)
    private String httpData;

    @ASAPField(fieldCode = 3005, format = Format.INT)
    private int httpError;

    public SetDataExchangeRequest() {
    }

    public SetDataExchangeRequest(String httpData, int httpError) {
        this.httpData = httpData;
        this.httpError = httpError;
    }

    public String getHttpData() {
        return httpData;
    }

    public int getHttpError() {
        return httpError;
    }

    /**
     * Returns null for a missing or empty payload. Otherwise it decodes with Base64.DEFAULT, which
     * throws IllegalArgumentException on malformed input.
     */
    public byte[] getHttpDataBytes() {
        if (httpData != null && !httpData.isEmpty()) {
            return Base64.decode(httpData, Base64.DEFAULT);
        }
        return null;
    }
}
