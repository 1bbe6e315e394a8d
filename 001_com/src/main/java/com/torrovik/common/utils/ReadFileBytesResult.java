package com.torrovik.common.utils;

/**
 * Bytes read from a file and how many of them were actually read.
 */
public class ReadFileBytesResult {
    private byte[] data;
    private long readLength;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setReadLength(long readLength) {
        this.readLength = readLength;
    }
}
