/*
 * Reconciliation answer, operation code 59. Device id and merchant id are mandatory; unique
 * transaction number, token, device date-time and print data are optional. The request constructor
 * copies only the token.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ReconciliationResponse extends Response {

    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String uniqTrxNumber;

    @ASAPField(fieldCode = 27, format = Format.STR)
    private String extDeviceId;

    @ASAPField(fieldCode = 28, format = Format.STR)
    private String merchantId;

    @ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
    private String token;

    @ASAPField(fieldCode = 21, format = Format.STR, isMandatory = false)
    private String extDeviceDateTime;

    @ASAPField(fieldCode = 90, format = Format.B64, isMandatory = false)
    private String printData;

    public ReconciliationResponse() {
        super(59);
    }

    /**
     * Copies the token from the request; a null request leaves it null.
     */
    public ReconciliationResponse(ReconciliationRequest request) {
        super(59);
        // Returning early still leaves operation code 59 set by super, so a null request gives the
        // same object as the no-argument constructor.
        if (request == null) {
            return;
        }
        this.token = request.getToken();
    }
}
