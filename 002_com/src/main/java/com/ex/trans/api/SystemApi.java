/*
 * Provides system helpers. An init step stores the trimmed app directory in
 * GlobalConstants.CurAppDir and then runs native init. A 31-bit millisecond timer is used as
 * TimerSet_Api followed by TimerCheck_Api, and UartOper's receive loop relies on it. There is also
 * a sleep, a fixed version record and a generator of random decimal digits.
 */
package com.ex.trans.api;

import android.content.Context;
import android.media.SoundPool;

import com.ex.trans.api.constants.GlobalConstants;
import com.ex.trans.api.jni.C;
import com.ex.trans.api.jni.JFun;
import com.ex.utils.ByteUtils;
import com.ex.utils.CommonConvert;

import java.security.SecureRandom;

public class SystemApi {
	
	private static SoundPool soundPool;
	
	private static String BACK_PARAM_FILE="";
	private static String POSPARAMCONTENT = "POSPARAMCONTENT";
	private static Context  mContext=null;
	private static final  String APICORE_VERSION="V0000C220032500";
	
	public static int SystemInit_Api(int argc ,byte[]  argr) {
		
		GlobalConstants.CurAppDir=CommonConvert.BytesToString(argr);
		
		if(GlobalConstants.CurAppDir != null || !"".equals(GlobalConstants.CurAppDir)){
			GlobalConstants.CurAppDir=GlobalConstants.CurAppDir.trim();
		}
		JFun.SystemInit_jni(argc, argr);
				
		return 0;
	}
	
	
	/**
     * 开始计时
     * @return 输出时间id
     */
	public static int TimerSet_Api(){    //计时启动
		 long TimeId;
		
		 TimeId= System.currentTimeMillis();
		 return (int)(TimeId &0x7FFFFFFF);
	}
	/**
     * 检查是否超时
     * @param Timeid 前面输出的时间id
     * @param ms 超时时间(毫秒)
     * @return 1(已超时)，0(未超时)
     */
    public static int TimerCheck_Api(int Timeid ,int ms){       //计时结束
    	int TimeMS;
    	int CurTime ;
    	CurTime=(int)(System.currentTimeMillis()&0x7FFFFFFF);
    	TimeMS=ms&0x7FFFFFFF;
    	// Masking the difference to 31 bits survives the counter wrapping: id 0x7FFFFF00 checked
    	// at 0x100 gives 0x200, i.e. 512 ms elapsed. ms is masked too, so 0 times out at once and
    	// -1 becomes 0x7FFFFFFF.
    	if(((CurTime-Timeid)&0x7FFFFFFF)>=TimeMS){
    		return 1;
    	}else{
    		return 0;
    	}    	
		
    }
	
    /**
     * 软延时
     * @param ms	毫秒
     */
	public static void Delay_Api(int ms) {    //软延时
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 获取POS版本号
	 * @param lpOut	保存信息头,首空格，版本号
	 * @param VersionNum    固定为1
	 * @return  0
	 */
	public static int GetVersion_Api(byte[] lpOut, byte[] VersionNum) {
        int Posision=0;
        // The tag goes at offset 0, a length byte at offset 20, then the version bytes from 21, so
        // lpOut needs 21 plus the version length; bytes between the tag and offset 20 are left
        // untouched.
        ByteUtils.memcpy(lpOut, Posision, CommonConvert.StringToBytes("APICORE_VER"), 0, "APICORE_VER".length());
        Posision+=20;
        byte[] version = CommonConvert.StringToBytes(SystemApi.APICORE_VERSION);
        lpOut[Posision]=(byte)ByteUtils.strlen(version);
        Posision++;        
        ByteUtils.memcpy(lpOut, Posision, version, 0, ByteUtils.strlen(version));
        
        C.int2lArry(VersionNum,1);
		return 0;
	}
	/**
	 * 返回随机数
	 * @param length 获取的随机数长度
	 * @return byte数组类型随机数
	 */

	public static byte[] getRandom_Api(int length){  
		
		SecureRandom ra =new SecureRandom();  
		String random = "";  
		
		for(int i=0;i<length;i++){ 
			
			// Each pass appends one digit 0-9, so the result is length ASCII digit bytes, not raw
			// random bytes; a length of 0 or less gives an empty array.
			random += ra.nextInt(10);   
		} 
		return random.getBytes();  
		
		
	}
}
