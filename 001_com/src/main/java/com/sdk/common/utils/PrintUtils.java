/*
 * Pads strings with spaces or a fill character to a fixed width, such as the 32-character check
 * width.
 */
package com.sdk.common.utils;

public class PrintUtils {
    public static final int CHECK_WIDTH = 32;

    /**
     * For example, ("A", "B", 5) gives "A   B". If start and stop together reach the width, they
     * are joined with no space, and the result can be longer than the width.
     */
    public static String fillSpace(String start, String stop, int width) {
        StringBuilder result = new StringBuilder(start);
        int startSz = start.length();
        int stopSz = stop.length();
        int totalSz = startSz + stopSz;
        if (totalSz < width) {
            for (int i = 0; i < width - totalSz; i++) {
                result.append(" ");
            }
        }
        result.append(stop);
        return result.toString();
    }

    /**
     * For example, ("ab", '*', 7) puts (7-2)/2 = 2 stars on the left and the rest on the right,
     * giving "**ab***". A string at or above the width is returned unchanged.
     */
    public static String fillInEdges(String str, char ch, int width) {
        StringBuilder result = new StringBuilder("" );
        int totalSz = str.length();
        if (totalSz < width) {
            for (int i = 0; i < (width - totalSz)/2; i++) {
                result.append(ch);
            }
            result.append(str);
            totalSz = result.length();
            for (int i = 0; i < width - totalSz; i++) {
                result.append(ch);
            }
        } else {
            result.append(str);
        }
        return result.toString();
    }
}
