/*
 * Hashes a string with SHA-256 over its UTF-8 bytes and has the terminal's crypto device turn that
 * hash into a MAC string.
 */
package com.sdk.common.utils;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MACUtils {
    /**
     * Returns null for null input, or when no hash can be made. Exceptions from the crypto device
     * pass through to the caller.
     */
    public static String calculateMAC(String str) throws CryptoDeviceException {
        if (str == null) {
            return null;
        }
        String calculatedMAC = null;
        byte[] hash = calculateHash(str);
        if (hash != null) {
            calculatedMAC = AbstractTerminal.getInstance().getCryptoDevice().calcMACStr(hash);
        }
        return calculatedMAC != null ? calculatedMAC : null;
    }

    /**
     * Returns null for null input or when SHA-256 is not available. Otherwise it returns a 32-byte
     * digest.
     */
    public static byte[] calculateHash(String str) {
        if (str == null) {
            return null;
        }
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest != null ? digest.digest(str.getBytes(StandardCharsets.UTF_8)) : null;
    }

}
