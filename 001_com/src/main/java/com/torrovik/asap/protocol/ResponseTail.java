package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * TAIL element of a response: the signature, the error code (0 = ok, 100 = need INIT, 200 = need
 * AUTH, 400 = need data exchange, 401 = no data exchange needed, others = refused) and a
 * description.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ResponseTail {

    @JacksonXmlProperty(localName = "sign", isAttribute = true)
    private String sign;

    @JacksonXmlProperty(localName = "error", isAttribute = true)
    private int error;

    @JacksonXmlProperty(localName = "desc", isAttribute = true)
    private String description;
}
