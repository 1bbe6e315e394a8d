/*
 * Describes a log request: a fixed operation code of 101 and a transaction number, with optional
 * debug data and merchant id, each tagged with an @ASAPField code and format.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class LogRequest extends Request {
    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 101;

    /**
     * Unlike the other request classes here, this annotation leaves isMandatory at its default;
     * the no-argument constructor still leaves the field null.
     */
    @ASAPField(fieldCode = 26, format = Format.STR)
    private String trxNumber;

    @ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
    private String debugData1;

    @ASAPField(fieldCode = 28, format = Format.STR, isMandatory = false)
    private String merchantId;

    public LogRequest() {

    }

    public LogRequest(String trxNumber, String debugData1) {
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    public LogRequest(String trxNumber, String debugData1, String merchantId) {
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.merchantId = merchantId;
    }

    public LogRequest(String trxNumber) {
        this.trxNumber = trxNumber;
    }
}
