package com.ex.compress;

import com.ex.utils.CommonConvert;
import com.ex.utils.Log;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 本类提供从字符串中进行压缩的方法
 * 
 */
public class CompressString {
	
	/**
	 * 压缩字符串,并返回16进制压缩后字符串
	 * 
	 * @param srcStr
	 *            源字符串
	 * @param encoding
	 *            源字符串的编码,如 GBK GB 2312,UTF-8 等
	 * @return 16进制压缩后字符串
	 */
	public static String compress(String srcStr, String encoding) throws Exception {
        //压缩字符串为16进制的字符串形式
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzOut = new GZIPOutputStream(out);
			gzOut.write(srcStr.getBytes(encoding));
			gzOut.close();
			out.close();
			return CommonConvert.bytes2HexString(out.toByteArray());
		} catch (Exception e) {
			Log.writeLog(e);
			throw e;
		}
	}

	/**
	 * 将源字符串压缩为byte数组
	 * 
	 * @param srcStr
	 *            源字符串
	 * @param encoding
	 *            源字符串的编码
	 * @return 返回压缩后的结果
	 * @throws Exception
	 *             压缩出错抛出异常
	 */
	public static byte[] compressBytes(String srcStr, String encoding) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzOut = new GZIPOutputStream(out);
			gzOut.write(srcStr.getBytes(encoding));
			gzOut.close();
			out.close();
			return out.toByteArray();
		} catch (Exception e) {
			Log.writeLog(e);
			throw e;
		}
	}
}
