/*
 * Refund answer, operation code 29. Amount, currency, device id and merchant id are mandatory
 * fields; the rest are optional, including the server transaction id and the acquiring bank. The
 * request constructor copies amount, currency and token, while device id, merchant id and
 * everything else stay unset until the setters fill them.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.RefundRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RefundResponse extends Response {

    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;

    @ASAPField(fieldCode = 4, format = Format.INT)
    private int currency;

    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String uniqTrxNumber;

    @ASAPField(fieldCode = 27, format = Format.STR)
    private String extDeviceId;

    @ASAPField(fieldCode = 28, format = Format.STR)
    private String merchantId;

    @ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
    private String token;

    @ASAPField(fieldCode = 21, format = Format.STR, isMandatory = false)
    private String extDeviceDateTime;

    @ASAPField(fieldCode = 90, format = Format.B64, isMandatory = false)
    private String printData;

    @ASAPField(fieldCode = 23, format = Format.STR, isMandatory = false)
    private String serverTrxId;

    @ASAPField(fieldCode = 31, format = Format.STR, isMandatory = false)
    private String acquiringBank;

    public RefundResponse() {
        super(29);
    }

    /**
     * Copies amount, currency and token from the request; a null request leaves the defaults.
     */
    public RefundResponse(RefundRequest request) {
        // Operation code 29 is set before the null check, so even a null request yields a typed
        // refund answer.
        super(29);
        if (request == null) {
            return;
        }
        // Unlike BalanceResponse, there is no null check on the request's amount or currency here.
        this.amount = request.getAmount();
        this.currency = request.getCurrency();
        this.token = request.getToken();
    }
}
