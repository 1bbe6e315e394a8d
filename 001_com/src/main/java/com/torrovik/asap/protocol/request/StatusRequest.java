/*
 * Carries only a fixed operation code of 31; no setter is generated, so the getter is its only
 * accessor.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class StatusRequest extends Request {
    @ASAPField(fieldCode = 25, format = Format.INT)
    private int operationCode = 31;
}
