/*
 * Small helpers that cut a byte array at a separator, split a tty device path into its name and
 * number, and wrap a string into lines at spaces.
 */
package com.sdk.common.utils;

import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Returns the bytes before the first separator. For example, {1,2,0,3} with separator 0 gives
     * {1,2}. Null input, or input with no separator, gives an empty array.
     */
    public static byte[] subArray(byte[] src, byte sep) {
        if (src == null || !Bytes.contains(src, sep)) return new byte[0];
        byte[] dst = Arrays.copyOf(src, Bytes.indexOf(src, sep));
        return dst;
    }

    /**
     * For example, "/dev/ttyS3" gives "/dev/ttyS". A path with any character other than letters,
     * '/' and trailing digits falls back to the default.
     */
    public static String getTtyPath(String path) {
        final Pattern pattern = Pattern.compile("([A-Za-z/]+)[0-9]*");
        Matcher matcher = pattern.matcher(path);
        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            return "/dev/ttyUsb";
        }
    }

    /**
     * Needs at least one trailing digit. For example, "/dev/ttyS3" gives 3, and "/dev/ttyS" gives
     * 1.
     */
    public static int getTtyNumber(String path) {
        final Pattern pattern = Pattern.compile("[A-Za-z/]+([0-9]+)");
        Matcher matcher = pattern.matcher(path);
        if (matcher.matches()) {
            return new Integer(matcher.group(1));
        } else {
            return 1;
        }
    }

    /**
     * Breaks at the last space within each width-sized chunk and drops that space. A chunk with no
     * space is cut hard at the width. For example, ("hello big world", 8) gives "hello", then
     * "big", then "world".
     */
    public static String[] stringTrimLength(String str, int width) {
        int totalSz = str.length();
        if (totalSz <= width) {
            return new String[]{str};
        }

        List<String> stringArrayList = new ArrayList<>();
        while (str.length() > width) {
            String strTail = str.substring(0, width);
            int pos = strTail.lastIndexOf(" ");
            if (pos >= 0) {
                strTail = strTail.substring(0, pos);
                str = str.substring(strTail.length() + 1);
            } else {
                str = str.substring(strTail.length());
            }
            stringArrayList.add(strTail);
        }
        stringArrayList.add(str);
        String[] stringArray = stringArrayList.toArray(new String[0]);
        return stringArray;
    }
}
