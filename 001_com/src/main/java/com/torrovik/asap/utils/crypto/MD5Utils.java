/*
 * Returns the 16-byte MD5 digest of the given data.
 */
package com.torrovik.asap.utils.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * MD5 digest of the data (16 bytes).
     */
    public static byte[] calculateMD5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is wrapped as unchecked and callers
            // need no catch.
            throw new IllegalStateException(e);
        }
    }
}
