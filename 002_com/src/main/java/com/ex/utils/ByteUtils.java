package com.ex.utils;

import java.nio.charset.StandardCharsets;

/**
 * C-style helpers over byte arrays: copies, fills and NUL-terminated strings.
 */
public class ByteUtils {

	public static void memcpy(byte[] dest, int destPos, byte[] src, int srcPos, int len) {
		System.arraycopy(src, srcPos, dest, destPos, len);
	}

	public static void memcpy(byte[] dest, byte[] src, int len) {
		System.arraycopy(src, 0, dest, 0, len);
	}

	public static void memcpy(byte[] dest, byte[] src) {
		System.arraycopy(src, 0, dest, 0, src.length);
	}

	public static void memset(byte[] buf, int value, int len) {
		for (int i = 0; i < len; i++) {
			buf[i] = (byte) value;
		}
	}

	public static byte[] subBytes(byte[] src, int start, int len) {
		byte[] out = new byte[len];
		System.arraycopy(src, start, out, 0, len);
		return out;
	}

	/** Number of bytes before the first 0, or the whole length when there is none. */
	public static int strlen(byte[] buf) {
		int i = 0;
		while (i < buf.length && buf[i] != 0) {
			i++;
		}
		return i;
	}

	/** Copies the string's bytes into dest and ends them with a 0 when there is room. */
	public static void strcpy(byte[] dest, String src) {
		byte[] b = src.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(b, 0, dest, 0, b.length);
		if (b.length < dest.length) {
			dest[b.length] = 0;
		}
	}

	/** The len bytes from start as text, cut at the first 0. */
	public static String subBytesToString(byte[] src, int start, int len) {
		byte[] sub = subBytes(src, start, len);
		return new String(sub, 0, strlen(sub), StandardCharsets.ISO_8859_1);
	}
}
