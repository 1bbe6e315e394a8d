/*
 * Report answer, operation code 102. It has a mandatory command mode, plus an optional unique
 * transaction number and optional print data. The request constructor echoes the command mode
 * back.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.ReportRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ReportResponse extends Response {

    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String uniqTrxNumber;

    @ASAPField(fieldCode = 65, format = Format.INT)
    private int commandMode;

    @ASAPField(fieldCode = 90, format = Format.B64, isMandatory = false)
    private String printData;

    public ReportResponse() {
        super(102);
    }

    /**
     * Copies the command mode from the request; a null request leaves it 0.
     */
    public ReportResponse(ReportRequest request) {
        super(102);
        if (request == null) {
            return;
        }
        // Only the command mode is copied; the transaction number and print data stay null.
        this.commandMode = request.getCommandMode();
    }
}
