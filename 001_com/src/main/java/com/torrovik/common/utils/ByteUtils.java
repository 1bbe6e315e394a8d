package com.torrovik.common.utils;

import java.util.ArrayList;

/**
 * Byte array helpers: hex text, BCD and searching/splitting by a delimiter.
 */
public class ByteUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits, e.g. 0x0A gives "0A".
     */
    public static String byteToHexString(byte b) {
        return new String(new char[]{HEX[(b >> 4) & 0x0F], HEX[b & 0x0F]});
    }

    /**
     * Upper-case hex, two digits per byte, e.g. {0x12, (byte) 0xAB} gives "12AB".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Hex text of either case to bytes, e.g. "12ab" gives {0x12, (byte) 0xAB}.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
                    + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return result;
    }

    /**
     * Packed BCD of a non-negative number, two digits per byte, a leading 0 nibble for an odd
     * count, e.g. 1234 gives {0x12, 0x34} and 4 gives {0x04}.
     */
    public static byte[] decimalToBcd(long value) {
        String digits = Long.toString(value);
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (((digits.charAt(2 * i) - '0') << 4) | (digits.charAt(2 * i + 1) - '0'));
        }
        return result;
    }

    /**
     * Start of the run of zero bytes that ends the array, i.e. the length without that padding;
     * -1 when the last byte is not zero.
     */
    public static int findLastZeroByte(byte[] data) {
        int end = data.length;
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        return end == data.length ? -1 : end;
    }

    /**
     * True when the delimiter occurs in data; an empty delimiter is never found.
     */
    public static boolean contains(byte[] data, byte[] delimiter) {
        return indexOf(data, delimiter, 0) >= 0;
    }

    public static boolean contains(byte[] data, char delimiter) {
        return contains(data, new byte[]{(byte) delimiter});
    }

    /**
     * The parts between delimiters, without the delimiters; trailing empty parts are dropped,
     * e.g. "a\nb\n" split by '\n' gives "a", "b".
     */
    public static ArrayList<byte[]> split(byte[] data, byte[] delimiter) {
        ArrayList<byte[]> parts = new ArrayList<>();
        int start = 0;
        int found;
        while ((found = indexOf(data, delimiter, start)) >= 0) {
            parts.add(subBytes(data, start, found));
            start = found + delimiter.length;
        }
        parts.add(subBytes(data, start, data.length));
        while (!parts.isEmpty() && parts.get(parts.size() - 1).length == 0) {
            parts.remove(parts.size() - 1);
        }
        return parts;
    }

    public static ArrayList<byte[]> split(byte[] data, char delimiter) {
        return split(data, new byte[]{(byte) delimiter});
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (pattern.length == 0) return -1;
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) j++;
            if (j == pattern.length) return i;
        }
        return -1;
    }

    private static byte[] subBytes(byte[] data, int from, int to) {
        byte[] result = new byte[to - from];
        System.arraycopy(data, from, result, 0, result.length);
        return result;
    }
}
