/*
 * Jackson XML writes each of the four fields as an attribute of the element rather than as a child
 * element. Lombok adds getters, toString and both constructors; the all-args one takes version,
 * auth, state and id in the order the fields are declared.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * HEAD element: protocol version, session auth value, exchange state and request id.
 */
@Getter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class Head {

    @JacksonXmlProperty(localName = "version", isAttribute = true)
    private String version;

    @JacksonXmlProperty(localName = "auth", isAttribute = true)
    private String auth;

    @JacksonXmlProperty(localName = "state", isAttribute = true)
    private ExchangeState state;

    @JacksonXmlProperty(localName = "id", isAttribute = true)
    private String id;
}
