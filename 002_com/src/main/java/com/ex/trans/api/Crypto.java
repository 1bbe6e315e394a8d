package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;
import com.ex.utils.ByteUtils;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	/**
	 * DES 运算 强制用DES NO padding
	 * 
	 * @param source
	 * @param dest
	 * @param inkey
	 * @param flag
	 *            0 解密 1 加密
	 * */
	public static void DesCalc_Api(byte[] source, byte[] dest, byte[] inkey, int flag) {
		try {

			int len = source.length;
			if (len == 0 || ((len % 8) != 0)) {
				// 明文长度不是8的整数倍
				return;
			}
			if (dest.length < len) {// 密文长度小于明文长度
				return;
			}
			if (inkey.length != 8)
				return;
			if (flag == 0)
				flag = Cipher.DECRYPT_MODE;
			else if (flag == 1)
				flag = Cipher.ENCRYPT_MODE;
			else
				return;
			Cipher encriptCipher = Cipher.getInstance("DES/ECB/NoPadding");
			SecretKey key = new SecretKeySpec(inkey, "DES");
			encriptCipher.init(flag, key);
			byte[] desCode = encriptCipher.doFinal(source);
			System.arraycopy(desCode, 0, dest, 0, desCode.length);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * 3DES NO padding
	 * 
	 * @param source
	 * @param dest
	 * @param inkey
	 *            16 或 24 字节密钥
	 * @param flag
	 *            0 解密 1 加密
	 * */
	public static void Des3Calc_Api(byte[] source, byte[] dest, byte[] inkey, int flag) {
		try {
			int len = source.length;
			if (len == 0 || ((len % 8) != 0)) {
				// 明文长度不是8的整数倍
				return;
			}
			if (dest.length < len) {// 密文长度小于明文长度
				return;
			}
			len = inkey.length;
			byte[] keytem = inkey;
			if (len == 16) {// 是2密钥版本的3des
				keytem = new byte[24];
				System.arraycopy(inkey, 0, keytem, 0, 16);// 前16位
				System.arraycopy(inkey, 0, keytem, 16, 8);// 后8位是重复前8位
			} else if (len != 24) {
				// 非3密钥也不是2密钥
				return;
			}
			if (flag == 0)
				flag = Cipher.DECRYPT_MODE;
			else if (flag == 1)
				flag = Cipher.ENCRYPT_MODE;
			else
				return;
			Cipher encriptCipher = Cipher.getInstance("DESede/ECB/NoPadding");
			SecretKey key = new SecretKeySpec(keytem, "DESede");
			encriptCipher.init(flag, key);
			byte[] desCode = encriptCipher.doFinal(source);
			System.arraycopy(desCode, 0, dest, 0, desCode.length);
		} catch (Exception e) {
		}
	}

	/**
	 * 生成证书请求(CSR)
	 *
	 * @param subject 证书主题
	 * @param rsaBit
	 * @param rsaE
	 * @param version 证书版本号
	 * @param p10Out p10输出数组
	 * @param p10LenInOut_int 输入输出长度
	 * @return 0 成功，1 字符串编码失败
	 */
	public static int SslGenCSR_Api(String subject, int rsaBit, long rsaE, int version, byte[] p10Out, byte[] p10LenInOut_int) {
		try {
			byte[] subarr = subject.getBytes("GBK");
			byte[] subIn = new byte[subarr.length + 1];// 增加0结束符
			ByteUtils.memset(subIn, 0, subIn.length);
			ByteUtils.memcpy(subIn, subarr);
	
			JFun.SslGenCSR_jni(subIn, rsaBit, rsaE, version, p10Out, p10LenInOut_int);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

	/**
	 * 签名数据
	 * 
	 * @param snnum 签名序列号
	 * @param indata 处理数据
	 * @param inlen
	 * @param outdata
	 * @param outlen_int
	 * @return 1 字符串编码失败，否则为底层返回值
	 */
	public static int SslSignPKCS7_Api(String snnum, byte[] indata, int inlen, byte[] outdata, byte[] outlen_int) {
		try {
			byte[] subarr = snnum.getBytes("GBK");
			byte[] subIn = new byte[subarr.length + 1];// 增加0结束符
			ByteUtils.memset(subIn, 0, subIn.length);
			ByteUtils.memcpy(subIn, subarr);
			int ret = JFun.SslSignPKCS7_Api(subIn, indata, inlen, outdata, outlen_int);
			return ret;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 1;
		}
	}

	public static int SslParsePKCS7_Api(byte[] inP7Data, int inLen) {
		 int ret=JFun.SslParsePKCS7_Api(inP7Data, inLen);
		 return ret;
	}

	public static int SslSaveCertS_Api(String snNum) {
		try {
			byte[] subarr = snNum.getBytes("GBK");
			byte[] subIn = new byte[subarr.length + 1];// 增加0结束符
			ByteUtils.memset(subIn, 0, subIn.length);
			ByteUtils.memcpy(subIn, subarr);
			int ret=JFun.SslSaveCertS_Api(subIn);
			return ret;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 1;
		}		
	}
}
