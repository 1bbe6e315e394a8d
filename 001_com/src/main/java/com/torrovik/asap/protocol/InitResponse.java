package com.torrovik.asap.protocol;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * INIT answer: the server's certificate chain in PEM and the auth random encrypted with the
 * client's public key (hex).
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class InitResponse {

    @ASAPField(fieldCode = ASAPFieldConstants.CERTS_PEM_CODE, format = Format.STR)
    private String pem;

    @ASAPField(fieldCode = ASAPFieldConstants.CONTROL_DATA_CODE, format = Format.BIN)
    private String encryptedAuthRandom;
}
