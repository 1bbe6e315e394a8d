// Stand-in: POS SDK output byte buffer.
package com.pos.sdk.utils;

public class PosByteArray {
    public byte[] buffer;
    public int len;
}
