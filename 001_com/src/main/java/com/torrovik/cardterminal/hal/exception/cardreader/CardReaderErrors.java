/*
 * Card reader error codes for ICC, magnetic stripe, contactless, APDU and emulator failures, each
 * tied to the card reader module so code() yields a module-qualified string.
 */
package com.torrovik.cardterminal.hal.exception.cardreader;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum CardReaderErrors implements ErrorCode {
    ICC_CANNOT_OPEN(1),
    ICC_ALREADY_OPENED(2),
    ICC_NOT_OPENED(3),
    ICC_CANNOT_CLOSE(4),
    ICC_CANNOT_RESET(5),
    MAG_CANNOT_OPEN(6),
    MAG_ALREADY_OPENED(7),
    MAG_NOT_OPENED(8),
    MAG_CANNOT_CLOSE(9),
    CTLS_NOT_EXIST(10),
    CTLS_CANNOT_OPEN(11),
    CTLS_ALREADY_OPENED(12),
    CTLS_NOT_OPENED(13),
    CTLS_CANNOT_CLOSE(14),
    APDU_ERROR(15),
    APDU_EMPTY_RESPONSE(16),
    EMULATOR_CLTS_DISABLE(17),
    EMULATOR_ISO_DEP_CANNOT_CONNECT(18),
    EMULATOR_ISO_DEP_NOT_CONNECT(19),
    EMULATOR_ISO_DEP_CANNOT_CLOSE(20);

    private final int code;

    /**
     * Each constant's numeric value is fixed here; values 1 to 20 are unique within this enum.
     */
    CardReaderErrors(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_CARD_READER;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        // Joins module and value as module * 1000 + value; for example, a module value of 3 would
        // make ICC_NOT_OPENED (3) give "3003". Values stay below 1000, so no two constants
        // collide.
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
