/*
 * Holds the fields of a void reply, tagged with ASAPField codes and formats in the same way as
 * SaleResponse. It has no hostDateTime, readType, pan or authCode. Lombok supplies the accessors
 * and toString, and the request-based constructor copies amount, currency and token from a
 * VoidRequest.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.VoidRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class VoidResponse extends Response {

    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;

    @ASAPField(fieldCode = 4, format = Format.INT)
    private int currency;

    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String uniqTrxNumber;

    @ASAPField(fieldCode = 27, format = Format.STR)
    private String extDeviceId;

    @ASAPField(fieldCode = 28, format = Format.STR)
    private String merchantId;

    @ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
    private String token;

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
     * Passes 4 to the Response constructor, which both constructors share.
     */
    public VoidResponse() {
        super(4);
    }

    /**
     * A null request leaves amount and currency at 0 and token null. The rest of the fields are
     * always left for the caller to set.
     */
    public VoidResponse(VoidRequest request) {
        super(4);
        if (request == null) {
            return;
        }
        this.amount = request.getAmount();
        this.currency = request.getCurrency();
        this.token = request.getToken();
    }

}
