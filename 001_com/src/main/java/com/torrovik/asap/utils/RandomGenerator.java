/*
 * Returns length bytes from one shared SecureRandom; zero gives an empty array and a negative
 * length throws NegativeArraySizeException.
 */
package com.torrovik.asap.utils;

import java.security.SecureRandom;

public class RandomGenerator {

    private static final SecureRandom random = new SecureRandom();

    public static byte[] generateRandom(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
