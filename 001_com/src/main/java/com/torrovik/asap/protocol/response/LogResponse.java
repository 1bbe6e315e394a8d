/*
 * Log answer, operation code 101. It carries the amount, currency, host date-time, read type, PAN,
 * device id and merchant id as mandatory fields. Unique transaction number, auth code, reference
 * number, device date-time, print data and acquiring bank are optional. In the declarations the
 * field codes are not in ascending order, with 13 and 14 coming after 28.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.LogRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class LogResponse extends Response {

    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;

    @ASAPField(fieldCode = 4, format = Format.INT)
    private int currency;

    @ASAPField(fieldCode = 6, format = Format.STR)
    private String hostDateTime;

    @ASAPField(fieldCode = 8, format = Format.INT)
    private int readType;

    @ASAPField(fieldCode = 10, format = Format.STR)
    private String pan;

    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String uniqTrxNumber;

    @ASAPField(fieldCode = 27, format = Format.STR)
    private String extDeviceId;

    @ASAPField(fieldCode = 28, format = Format.STR)
    private String merchantId;

    @ASAPField(fieldCode = 13, format = Format.STR, isMandatory = false)
    private String authCode;

    @ASAPField(fieldCode = 14, format = Format.STR, isMandatory = false)
    private String refNumber;

    @ASAPField(fieldCode = 21, format = Format.STR, isMandatory = false)
    private String extDeviceDateTime;

    @ASAPField(fieldCode = 90, format = Format.B64, isMandatory = false)
    private String printData;

    @ASAPField(fieldCode = 31, format = Format.STR, isMandatory = false)
    private String acquiringBank;

    /**
     * This constructor and the request constructor below give the same object: operation code 101
     * with every field at its default.
     */
    public LogResponse() {
        super(101);
    }

    /**
     * A log request carries nothing that the response repeats.
     */
    public LogResponse(LogRequest request) {
        super(101);
    }
}
