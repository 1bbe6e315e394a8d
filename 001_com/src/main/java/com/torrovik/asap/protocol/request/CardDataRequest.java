/*
 * Carries the amount and currency of a card-data request, plus an optional transaction number,
 * debug data and merchant id, each as a field tagged with an @ASAPField code and format; the
 * operation code is preset to 30.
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
public class CardDataRequest extends Request {

    /**
     * Boxed like currency, so both stay null after the no-argument constructor until a setter
     * fills them.
     */
    @ASAPField(fieldCode = 0, format = Format.INT)
    private Long amount;

    @ASAPField(fieldCode = 4, format = Format.INT)
    private Integer currency;

    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 30;

    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String trxNumber;

    @ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
    private String debugData1;

    @ASAPField(fieldCode = 28, format = Format.STR, isMandatory = false)
    private String merchantId;

    public CardDataRequest(long amount, int currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public CardDataRequest(long amount, int currency, String trxNumber, String debugData1) {
        this.amount = amount;
        this.currency = currency;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    /**
     * Fullest constructor; the shorter ones take leading parts of this same argument list and
     * leave the remaining fields null.
     */
    public CardDataRequest(long amount, int currency, String trxNumber, String debugData1, String merchantId) {
        this.amount = amount;
        this.currency = currency;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.merchantId = merchantId;
    }

    public CardDataRequest() {
    }
}
