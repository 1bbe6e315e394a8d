package com.sdk.common.services.aria;

import com.sdk.common.dexprotector.loader.IntegrityFailureHandler;

/**
 * Sets bits in one byte of the security token; the token is the one IntegrityFailureHandler
 * keeps (byte index, bit mask).
 */
public class SecurityTokenWriter {

    public void writeValue(int index, byte value) {
        new IntegrityFailureHandler().setTokenBit(index, value);
    }
}
