package com.torrovik.asap.protocol;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * AUTH answer: the exchange random encrypted with the client's public key (hex).
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class AuthResponse {

    @ASAPField(fieldCode = ASAPFieldConstants.CONTROL_DATA_CODE, format = Format.BIN)
    private String encryptedXchgRandom;
}
