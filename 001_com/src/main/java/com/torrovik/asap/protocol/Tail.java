/*
 * Holds one field, sign, which Jackson writes as an attribute. Lombok adds a getter, a setter,
 * toString and both constructors.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * TAIL element of a request: the signature.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class Tail {

    @JacksonXmlProperty(localName = "sign", isAttribute = true)
    private String sign;
}
