package com.sdk.common.utils;

public class FormatConverter {
    /**
     * Decimal text to int; null or text that is not a number gives 0.
     */
    public static int strToInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
