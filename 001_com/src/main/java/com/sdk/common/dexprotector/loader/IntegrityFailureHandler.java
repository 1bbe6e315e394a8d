package com.sdk.common.dexprotector.loader;

import com.torrovik.common.NativeBridge;

/**
 * Records an integrity failure as an (index, value) pair through NativeBridge.writeByte; the
 * method names are the ones its callers use.
 */
public class IntegrityFailureHandler extends NativeBridge {

    public void handle(int number, byte bits) {
        writeByte(number, bits);
    }

    public void report(int number, byte bits) {
        writeByte(number, bits);
    }

    public void handleFailure(int number, byte bits) {
        writeByte(number, bits);
    }

    public void setTokenBit(int number, byte bits) {
        writeByte(number, bits);
    }

    public void writeValue(int number, byte bits) {
        writeByte(number, bits);
    }
}
