/*
 * Describes a void request with the same field layout as RefundRequest: amount, currency, token,
 * transaction number, debug data, server transaction id and merchant id, each tagged with an
 * @ASAPField code and format, but with the operation code preset to 4. Four constructors add
 * arguments step by step, and Lombok supplies getters, setters and toString.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class VoidRequest extends Request {
    @ASAPField(fieldCode = 0, format = Format.INT)
    private Long amount;

    @ASAPField(fieldCode = 4, format = Format.INT)
    private Integer currency;

    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 4;

    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String trxNumber;

    @ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
    private String token;

    @ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
    private String debugData1;

    @ASAPField(fieldCode = 23, format = Format.STR, isMandatory = false)
    private String serverTrxId;

    @ASAPField(fieldCode = 28, format = Format.STR, isMandatory = false)
    private String merchantId;

    public VoidRequest() {
    }

    /**
     * token is the third argument here but becomes the fourth once trxNumber is given in the
     * longer constructors.
     */
    public VoidRequest(long amount, int currency, String token) {
        this.amount = amount;
        this.currency = currency;
        this.token = token;
    }

    public VoidRequest(long amount, int currency, String trxNumber, String token) {
        this.amount = amount;
        this.currency = currency;
        this.trxNumber = trxNumber;
        this.token = token;
    }

    public VoidRequest(long amount, int currency, String trxNumber, String token, String debugData1) {
        this.amount = amount;
        this.currency = currency;
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    /**
     * Only this constructor sets serverTrxId and merchantId; the shorter ones leave them null, as
     * the no-argument one does for every field except operationCode.
     */
    public VoidRequest(long amount, int currency, String trxNumber, String token, String debugData1, String serverTrxId, String merchantId) {
        this.amount = amount;
        this.currency = currency;
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.serverTrxId = serverTrxId;
        this.merchantId = merchantId;
    }
}
