package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;

public class BmpOper {
	/**
	 * 传入240的数据，得到80的数组
	 * 
	 * @param Src
	 * @param Dest
	 * @return 底层返回值
	 */
	public static int BmpTurn240To80(byte[] Src, byte[] Dest) {
		return JFun.BmpTurn240To80_jni(Src, Dest);
	}

	/**
	 * 图片缩小
	 * 
	 * @param Src
	 * @param Dest
	 * @return 底层返回值
	 */
	public static int ImageLower_Api(byte[] Src, byte[] Dest) {
		return JFun.ImageLower_jni(Src, Dest);
	}
}
