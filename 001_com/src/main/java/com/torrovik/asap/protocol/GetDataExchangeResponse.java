/*
 * Target class for FieldsDeserializer holding the four HTTP-related fields of a data exchange. The
 * payload field is kept as Base64 text and is decoded only when getHttpDataBytes is called.
 */
package com.torrovik.asap.protocol;

import android.util.Base64;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class GetDataExchangeResponse {

    @Getter
    @ASAPField(fieldCode = ASAPFieldConstants.HTTP_ADDRESS, format = Format.STR)
    private String httpAddress;

    @Getter
    @ASAPField(fieldCode = ASAPFieldConstants.HTTP_METHOD, format = Format.STR)
    private String httpMethod;

    @Getter
    @ASAPField(fieldCode = ASAPFieldConstants.HTTP_HEADER, format = Format.STR)
    private String httpHeader;

    @Getter
    @ASAPField(fieldCode = ASAPFieldConstants.HTTP_DATA, format = Format.B64)
    private String httpData;

    /**
     * Returns null for null or empty text; otherwise decodes the Base64 payload, and malformed
     * input makes Base64.decode throw IllegalArgumentException.
     */
    public byte[] getHttpDataBytes() {
        if (httpData != null && !httpData.isEmpty()) {
            return Base64.decode(httpData, Base64.DEFAULT);
        } else {
            return null;
        }
    }
}
