package com.torrovik.cardterminal.hal.exception.cryptodevice;

import com.torrovik.common.BaseCodeException;

public class CryptoDeviceException extends BaseCodeException {

    /**
     * Construye un objeto CryptoDeviceException con el enumerado de código de error y uno alternativo de string.
     * @param code Código del error CD_ERROR_XXX.
     */
    public CryptoDeviceException(CryptoDeviceErrors code) {
        super(code, "CD_MSG_ERROR_"+code.name());
    }
}
