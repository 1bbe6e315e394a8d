/*
 * Balance answer, operation code 13. Amount and currency are mandatory INT fields; token, device
 * date-time and print data are optional. The request constructor fills in values the caller
 * already knows, and the host answer can supply the rest through the setters.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.BalanceRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BalanceResponse extends Response {

    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;

    @ASAPField(fieldCode = 4, format = Format.INT)
    private int currency;

    @ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
    private String token;

    @ASAPField(fieldCode = 21, format = Format.STR, isMandatory = false)
    private String extDeviceDateTime;

    @ASAPField(fieldCode = 90, format = Format.B64, isMandatory = false)
    private String printData;

    public BalanceResponse() {
        super(13);
    }

    /**
     * Copies currency and token from the request; a null request leaves the defaults.
     */
    public BalanceResponse(BalanceRequest request) {
        super(13);
        if (request == null) {
            return;
        }
        // The request's currency is boxed, and unboxing a null would throw, so a missing currency
        // keeps the default 0.
        if (request.getCurrency() != null) {
            this.currency = request.getCurrency();
        }
        // Copied as is, so a null token stays null.
        this.token = request.getToken();
    }
}
