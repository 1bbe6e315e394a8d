/*
 * Holds the values of one balance request as fields tagged with @ASAPField, each pairing a numeric
 * field code with a format. The operation code is preset by its initializer, and the remaining
 * fields are filled by a constructor or by Lombok setters.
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
public class BalanceRequest extends Request {

    /**
     * Boxed, so it stays null after the no-argument constructor; the other constructors take a
     * primitive int and autobox it.
     */
    @ASAPField(fieldCode = 4, format = Format.INT)
    private Integer currency;

    @ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
    private String token;

    /**
     * Primitive with an initializer, so every instance starts at 13 whichever constructor runs,
     * though the setter can overwrite it.
     */
    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 13;

    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String trxNumber;

    @ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
    private String debugData1;

    @ASAPField(fieldCode = 28, format = Format.STR, isMandatory = false)
    private String merchantId;

    public BalanceRequest() {

    }

    public BalanceRequest(int currency, String token) {
        this.currency = currency;
        this.token = token;
    }

    public BalanceRequest(int currency, String token, String trxNumber, String debugData1) {
        this.currency = currency;
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    public BalanceRequest(int currency, String token, String trxNumber, String debugData1, String merchantId) {
        this.currency = currency;
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.merchantId = merchantId;
    }
}
