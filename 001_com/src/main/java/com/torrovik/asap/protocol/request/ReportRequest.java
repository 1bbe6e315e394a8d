/*
 * Describes a report request: a preset operation code of 102, an integer command mode under field
 * code 65, and an optional transaction number, debug data and merchant id, each tagged with an
 * @ASAPField code and format.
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
public class ReportRequest extends Request {
    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 102;

    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String trxNumber;

    /**
     * Primitive int, so it is 0 rather than null when the no-argument constructor is used.
     */
    @ASAPField(fieldCode = 65, format = Format.INT)
    private int commandMode;

    @ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
    private String debugData1;

    @ASAPField(fieldCode = 28, format = Format.STR, isMandatory = false)
    private String merchantId;

    public ReportRequest() {
    }

    public ReportRequest(int commandMode) {
        this.commandMode = commandMode;
    }

    /**
     * Each longer constructor first delegates to the one-argument form to set commandMode, then
     * assigns its extra strings.
     */
    public ReportRequest(int commandMode, String trxNumber) {
        this(commandMode);
        this.trxNumber = trxNumber;
    }

    public ReportRequest(int commandMode, String trxNumber, String debugData1) {
        this(commandMode);
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    public ReportRequest(int commandMode, String trxNumber, String debugData1, String merchantId) {
        this(commandMode);
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.merchantId = merchantId;
    }
}
