/*
 * Describes a sale: amount and currency under @ASAPField codes 0 and 4, a preset operation code of
 * 1, and an optional token, transaction number, debug data and merchant id. Values arrive through
 * constructors that extend one argument list or through Lombok setters, and @ToString prints every
 * field.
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
public class SaleRequest extends Request {
    /**
     * Boxed, so this field and currency remain null after the no-argument constructor; the other
     * constructors autobox their primitive arguments.
     */
    @ASAPField(fieldCode = 0, format = Format.INT)
    private Long amount;

    @ASAPField(fieldCode = 4, format = Format.INT)
    private Integer currency;

    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 1;

    @ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
    private String token;

    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String trxNumber;

    @ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
    private String debugData1;

    @ASAPField(fieldCode = 28, format = Format.STR, isMandatory = false)
    private String merchantId;

    public SaleRequest() {
    }

    public SaleRequest(long amount, int currency, String token) {
        this.amount = amount;
        this.currency = currency;
        this.token = token;
    }

    /**
     * token precedes trxNumber here, whereas RefundRequest and VoidRequest put trxNumber first.
     */
    public SaleRequest(long amount, int currency, String token, String trxNumber, String debugData1) {
        this.amount = amount;
        this.currency = currency;
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    public SaleRequest(long amount, int currency, String token, String trxNumber, String debugData1, String merchantId) {
        this.amount = amount;
        this.currency = currency;
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.merchantId = merchantId;
    }
}
