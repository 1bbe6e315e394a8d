/*
 * Reverses CompressString.compress: the hex text is turned back into bytes, gunzipped in memory in
 * 4 KB chunks and decoded with the given charset name.
 */
package com.ex.compress;

import com.ex.utils.CommonConvert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * 本类提供了根据给定的字符串中解压出压缩的文件的方法
 * 
 * 
 */
public class DecompressString {

	/**
	 * 将一个压缩的字符串解压为字符串,
	 * 
	 * @param hexStr
	 *            以16进制表示压缩后的字符串
	 * @param encoding
	 *            源字符串的编码
	 * @return 返回解压后的结果
	 * @throws Exception
	 *             解压出错抛出异常
	 */
	public static String decompress(String hexStr, String encoding) throws Exception {
		try {
			byte[]  array=CommonConvert.hexStringToByte(hexStr);
			ByteArrayInputStream in = new ByteArrayInputStream(array);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPInputStream gzIn = new GZIPInputStream(in);
			int count = 0;
			byte[] buffer = new byte[4096];
			while ((count = gzIn.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, count);
			}
			out.close();
			// Decoding runs only after every chunk is gathered, so multibyte characters split
			// across chunk borders still decode whole.
			return new String(out.toByteArray(),encoding);
		} catch (Exception e) {
			// Failures such as non-GZIP data or an unknown charset name are rethrown unchanged,
			// without logging.
			throw e;
		}
	}
}
