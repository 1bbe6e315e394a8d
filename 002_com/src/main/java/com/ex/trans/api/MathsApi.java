package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;

/**
 * Block cipher calls of the core library.
 */
public class MathsApi {

	/** SM4 over len bytes (a multiple of 16); flag 1 encrypts, 0 decrypts. */
	public static int Sm4Calc_Api(byte[] in, int len, byte[] out, byte[] key, int flag) {
		return JFun.Sm4Calc_jni(in, len, out, key, flag);
	}
}
