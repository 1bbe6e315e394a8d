package com.torrovik.asap.protocol;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * INIT body: the client's certificate chain in PEM.
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class InitRequest {

    @ASAPField(fieldCode = ASAPFieldConstants.CERTS_PEM_CODE, format = Format.STR)
    private String pem;
}
