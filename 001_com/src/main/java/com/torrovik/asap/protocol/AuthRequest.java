package com.torrovik.asap.protocol;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * AUTH body: the auth random encrypted with the server's public key (hex).
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class AuthRequest {

    @ASAPField(fieldCode = ASAPFieldConstants.CONTROL_DATA_CODE, format = Format.BIN)
    private String encryptedAuthRandom2;
}
