// Stand-in for the vendor SDK's hex helper (only the member the code calls).
package com.bw.jni.util.tlv;

public class HexUtil {

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString().toUpperCase();
    }
}
