package com.torrovik.asap.utils;

/**
 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) of the WTTP packets, in 0..65535.
 */
public class CRC16 {

    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
