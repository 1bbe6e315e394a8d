package com.sdk.common.utils;

import java.security.SecureRandom;

public class RandomGenerator {
    private static final SecureRandom random = new SecureRandom();

    /**
     * @param length number of bytes
     * @return that many random bytes from SecureRandom
     */
    public static byte[] generateRandom(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
