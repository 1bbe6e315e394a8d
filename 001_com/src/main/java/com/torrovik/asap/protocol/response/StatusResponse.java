/*
 * Status answer, operation code 31, whose only field of its own is optional print data.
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
public class StatusResponse extends Response {

    @ASAPField(fieldCode = 90, format = Format.B64, isMandatory = false)
    private String printData;

    public StatusResponse() {
        super(31);
    }
}
