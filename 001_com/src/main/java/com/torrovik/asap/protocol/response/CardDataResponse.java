/*
 * Card data answer, operation code 30. Amount, currency, read type, PAN and PAN hash are mandatory
 * fields, and the unique transaction number is optional. Only a no-argument constructor exists, so
 * every field keeps its default until a setter fills it.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CardDataResponse extends Response {

    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;

    @ASAPField(fieldCode = 4, format = Format.INT)
    private int currency;

    @ASAPField(fieldCode = 8, format = Format.INT)
    private int readType;

    @ASAPField(fieldCode = 10, format = Format.STR)
    private String pan;

    @ASAPField(fieldCode = 11, format = Format.STR)
    private String panHash;

    @ASAPField(fieldCode = 26, format = Format.STR, isMandatory = false)
    private String uniqTrxNumber;

    public CardDataResponse() {
        super(30);
    }
}
