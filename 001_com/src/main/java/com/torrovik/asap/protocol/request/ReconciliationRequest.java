/*
 * Describes a reconciliation request with no amount or currency: a preset operation code of 59 and
 * only optional string fields (token, transaction number, debug data, merchant id), each tagged
 * with an @ASAPField code and format.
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
public class ReconciliationRequest extends Request {
    /**
     * Primitive with an initializer, so it holds 59 after any constructor.
     */
    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 59;

    @ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
    private String token;

    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String trxNumber;

    @ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
    private String debugData1;

    @ASAPField(fieldCode = 28, format = Format.STR, isMandatory = false)
    private String merchantId;

    public ReconciliationRequest() {
    }

    /**
     * Argument order is token, trxNumber, debugData1; the one-argument constructor sets only the
     * token and leaves the other strings null.
     */
    public ReconciliationRequest(String token, String trxNumber, String debugData1) {
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    public ReconciliationRequest(String token, String trxNumber, String debugData1, String merchantId) {
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.merchantId = merchantId;
    }

    public ReconciliationRequest(String token) {
        this.token = token;
    }
}
