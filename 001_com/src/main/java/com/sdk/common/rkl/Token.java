/*
 * Groups numeric constants: two int values in Bytes and single-bit masks in Bits. Some masks share
 * values, so a bit alone does not identify which constant set it: BREAK_FILE_CA and
 * MAGISK_DETECTED are both 0x40.
 */
package com.sdk.common.rkl;

public class Token {
    public static class Bytes {
        public static final int ROOT_OR_EMULATION = 7;
        /**
         * RKLUtils passes 8 and (byte)8 to setTokenBit, which equal this value and
         * BREAK_TORROVIK_CERT_CHAIN.
         */
        public static final int INTEGRITY_CHECK_1 = 8;
    }
    
    public static class Bits {
        public final static byte BREAK_FILE_HOST_ARIA = (byte)0x80;
        public final static byte BREAK_FILE_CA = (byte)0x40;
        public final static byte BREAK_FILES_GENERIC_CERT_CHAIN = (byte)0x20;
        public final static byte BREAK_FILES_ASAP = (byte)0x10;
        public final static byte BREAK_TORROVIK_CERT_CHAIN = (byte)0x08;
        public final static byte BREAK_FILES_SYMETRIC_KEYS = (byte)0x04;
        public final static byte BREAK_INTEGRITY_APP_DEX = (byte)0x02;
        public final static byte BREAK_INTEGRITY_APP_DNATIVE = (byte)0x01;
        public final static byte MAGISK_DETECTED = (byte)0x40;
        /**
         * Same value as BREAK_TORROVIK_CERT_CHAIN (0x08).
         */
        public final static byte MAGISK_DETECTOR_SERVICE_ERROR = (byte) 0x08;
    }
}
