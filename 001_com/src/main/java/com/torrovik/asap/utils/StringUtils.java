/*
 * True for null or for a string of length zero.
 */
package com.torrovik.asap.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
