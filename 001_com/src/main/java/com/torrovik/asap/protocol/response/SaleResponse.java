/*
 * Holds the fields of a sale reply. Each field carries an ASAPField tag with a field code and a
 * value format, and fields with isMandatory = false are optional. Lombok generates the getters,
 * setters and toString. The request-based constructor copies amount, currency and token from the
 * matching SaleRequest, and the caller fills in the remaining fields such as pan, authCode and
 * printData.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.SaleRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SaleResponse extends Response {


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

    @ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
    private String token;

    @ASAPField(fieldCode = 13, format = Format.STR, isMandatory = false)
    private String authCode;

    @ASAPField(fieldCode = 14, format = Format.STR, isMandatory = false)
    private String refNumber;

    @ASAPField(fieldCode = 21, format = Format.STR, isMandatory = false)
    private String extDeviceDateTime;

    @ASAPField(fieldCode = 90, format = Format.B64, isMandatory = false)
    private String printData;

    @ASAPField(fieldCode = 2000, format = Format.B64, isMandatory = false)
    private String debugData1;

    @ASAPField(fieldCode = 23, format = Format.STR, isMandatory = false)
    private String serverTrxId;

    @ASAPField(fieldCode = 31, format = Format.STR, isMandatory = false)
    private String acquiringBank;

    /**
     * Passes 1 to the Response constructor, the same value the request-based constructor uses, so
     * both ways of building the object share that setting.
     */
    public SaleResponse() {
        super(1);
    }

    /**
     * With a null request only the superclass is initialised: amount and currency stay 0 and token
     * stays null. No other field is ever taken from the request.
     */
    public SaleResponse(SaleRequest request) {
        super(1);
        if (request == null) {
            return;
        }
        this.amount = request.getAmount();
        this.currency = request.getCurrency();
        this.token = request.getToken();
    }
}
