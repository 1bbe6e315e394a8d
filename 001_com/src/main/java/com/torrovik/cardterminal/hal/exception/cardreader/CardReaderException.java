package com.torrovik.cardterminal.hal.exception.cardreader;

import com.torrovik.common.BaseCodeException;

public class CardReaderException extends BaseCodeException {

    /**
     * Construye un objeto CardReaderException con el enumerado de código de error y
     * uno alternativo de string.
     * @param code Código del error CARDREADER_ERROR_XXX.
     */
    public CardReaderException(CardReaderErrors code) {
        super(code, "CARDREADER_MSG_ERROR_"+code.name());
    }

}
