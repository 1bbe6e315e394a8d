package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;
import com.ex.utils.CommonConvert;

/**
 * Thin wrappers over JFun for the signature pad. Results come back from the native layer
 * unchanged.
 */
public class SignPadExApi {
	
	/*
	 * 
	 * @Method SPadCalEx_Api
	 * 
	 * @Description 签名板校准
	 * 
	 * @return
	 */
	public static int SPadCalEx_Api() {
		return JFun.SPadCalEx_jni();
	}
	

	/*
	 * 
	 * @Method SPadOpenEx_Api
	 * 
	 * @Description 打开连接串口，初始化电子书写笔
	 * 
	 * @param SPadPort 打开的串口
	 * @param baud 波特率
	 * 
	 * @return
	 */
	public static int SPadOpenEx_Api(int SPadPort,int baud) {
		return JFun.SPadOpenEx_jni(SPadPort, baud);
	}
	
	/*
	 * 
	 * @Method SPadCloseEx_Api
	 * 
	 * @Description 关闭电子书写笔
	 * 
	 * 
	 * @return
	 */
	public static int SPadCloseEx_Api() {
		return JFun.SPadCloseEx_jni();
	}
	
	
	/*
	 * 
	 * @Method SPadStatusEx_Api
	 * 
	 * @Description 取得“签名板”信息
	 * 
	 * @param SPadInforOut 签名板信息
	 * @param iInforLen 信息长度
	 *   
	 * @return
	 */
	public static int SPadStatusEx_Api(byte[] SPadInforOut,byte[] iInforLen) {
		return JFun.SPadStatusEx_jni(SPadInforOut, iInforLen);
	}
	
	/*
	 * 
	 * @Method SPadMakeSignEx_Api
	 * 
	 * @Description 生成 签名的Bmp图象
	 * 
	 * @param TimeOuts 生成图象的最大等待时间
	 */
	public static int SPadMakeSignEx_Api(String SignCode,int SignCodeLen,byte[] pDestData,int TimeOuts) {
		// SignCode is sent NUL-terminated, but SignCodeLen is passed as given and is not derived
		// from the string.
		return JFun.SPadMakeSignEx_jni(CommonConvert.StringToBytes(SignCode+'\0'),SignCodeLen, pDestData,TimeOuts);	
	}

}
