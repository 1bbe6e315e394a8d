/*
 * Computes a 64-bit AES CMAC of a message with a caller-supplied session MAC key, using Bouncy
 * Castle. A missing key, a null message or any failure inside the MAC is reported as a
 * CryptoDeviceException, not as a library exception.
 */
package com.torrovik.cardterminal.crypto;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Computes an AES CMAC with the session MAC key; the result is one 8-byte value, the size the
 * other MACs of the crypto devices have.
 */
public class MACCalculator {

    /**
     * CMac truncates the 16-byte AES block result to these 64 bits, so getMacSize gives 8.
     */
    private static final int MAC_SIZE_BITS = 64;

    /**
     * The class is a static utility and cannot be instantiated.
     */
    private MACCalculator() {}

    public static byte[] calculateMac(byte[] smacKey, byte[] message) throws CryptoDeviceException {
        // An empty key is rejected up front with NOT_LOADED_SMAC. An empty message is allowed and
        // gets a MAC.
        if ((smacKey == null) || (smacKey.length == 0)) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SMAC);
        }
        if (message == null) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }
        try {
            CMac cmac = new CMac(new AESEngine(), MAC_SIZE_BITS);
            cmac.init(new KeyParameter(smacKey));
            cmac.update(message, 0, message.length);
            byte[] mac = new byte[cmac.getMacSize()];
            cmac.doFinal(mac, 0);
            return mac;
        } catch (Exception ex) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }
    }
}
