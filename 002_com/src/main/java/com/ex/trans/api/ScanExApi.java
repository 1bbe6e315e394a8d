package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;
import com.ex.utils.CommonConvert;

/**
 * Thin wrappers over JFun for the scanner. Results come back from the native layer unchanged.
 */
public class ScanExApi {
	

	/*
	 * @Method ScanOpenEx_Api
	 * @Description 扫描枪上电启动
	 *
	 * @return
	 */
	public static int ScanOpenEx_Api() {
		return JFun.ScanOpenEx_jni();
	}
	
	/*
	 * @Method  ScanCloseEx_Api
	 * @Description 扫描枪关闭
	 *
	 * @return
	 */
	public static int ScanCloseEx_Api() {
		return JFun.ScanCloseEx_jni();
	}

	/*
	 * @Method ScanGetDataEx_Api
	 * @Description 扫码读取二维码或条码
	 *
	 * @param barCodeOut 二维码或条码返回值
	 * @param MsTimOut 超时时间
	 * 
	 * @return 返回执行结果
	 */
	public static int ScanGetDataEx_Api(byte[] barCodeOut, int MsTimOut) {
		return JFun.ScanGetDataEx_jni(barCodeOut, MsTimOut);
	}
	
	/*
	 * @Method  ScanSetTypeEx_Api
	 * @Description 扫描枪扫描条码或二维码设置
	 *
	 * @param ScanType 扫描类型
	 */
	public static void ScanSetTypeEx_Api(int ScanType) {
		JFun.ScanSetTypeEx_jni(ScanType);
	}
	
	/*
	 * @Method  ScanBcr39BmpEx_Api
	 * @Description Code39 编码
	 *
	 * @param FileName 生成图片的完整路径
	 * @param BarBuf 条码内容
	 * 
	 * @return
	 */
	public static int ScanBcr39BmpEx_Api(String FileName, String BarBuf) {
		// A '\0' is appended to both strings so the native side receives NUL-terminated byte
		// strings.
		return JFun.ScanBcr39BmpEx_jni(CommonConvert.StringToBytes(FileName+'\0'),
				CommonConvert.StringToBytes(BarBuf+'\0'));	
	} 
	
	/*
	 * @Method  ScanBcr128BmpEx_Api
	 * @Description Code128 编码
	 *
	 * @param FileName 生成图片的完整路径
	 * @param BarBuf 条码内容
	 * 
	 * @return
	 */
	public static int ScanBcr128BmpEx_Api(String FileName, String BarBuf) {
		return JFun.ScanBcr128BmpEx_jni(CommonConvert.StringToBytes(FileName+'\0'),
				CommonConvert.StringToBytes(BarBuf+'\0'));	
	} 
}
