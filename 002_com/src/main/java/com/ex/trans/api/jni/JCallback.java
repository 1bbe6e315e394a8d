/*
 * Static entry points with C-style signatures that take and fill caller-owned byte arrays. The
 * APDU methods parse the request bytes into an ApduSend and copy the serialized bytes of an
 * ApduResp back into the caller's apduResp buffer. The delay, RS-232, signature-pad and pin-pad
 * baud calls forward their arguments to SystemApi and ExComm and return whatever those return. The
 * other int methods return constants.
 */
package com.ex.trans.api.jni;

import com.ex.trans.api.ExComm;
import com.ex.trans.api.PiccExApi;
import com.ex.trans.api.SystemApi;
import com.ex.trans.api.struct.ApduResp;
import com.ex.trans.api.struct.ApduSend;
import com.ex.utils.ByteUtils;

public class JCallback {
	
	
	static public int IccDetect_Api(int CardNo)
	{
		/*在此加入相关命令*/
		return 0;
	}

	static public int IccInit_Api(int CardNo, int VccMode, byte[] RstBuf, byte[] Rlen)
	{
		int Ret = 1;
		int left,vcctemp;
		left=VccMode&0xf0;
		vcctemp=0;
		return Ret;
	}

	/*ISO7816指令通讯接口*/
	static public void IccIsoCommand_Api(byte CardNo, byte[] apduSend, byte[] apduResp)
	{
		ApduSend sendStru = new ApduSend();
		ApduResp respStru = new ApduResp();
		// The request bytes are parsed into the ApduSend first; the response written back is the
		// serialization of a freshly constructed ApduResp.
		sendStru.toBean(apduSend);
		
		/*在此加入相应的执行ISO7816指令*/
		
		//结构体转成字节流
		ByteUtils.memcpy(apduResp, respStru.toBytes());	 
	}
	
	static public void PiccIsoCommand_Api(byte[] apduSend, byte[] apduResp)
	{
		ApduSend sendStru = new ApduSend();
		ApduResp respStru = new ApduResp();
		sendStru.toBean(apduSend);
		
		/*在此加入相应的执行ISO144443指令*/
		
		//结构体转成字节流
		ByteUtils.memcpy(apduResp, respStru.toBytes());			 
	}
	
	static public void PiccIsoCommandEx_Api(byte[] apduSend, byte[] apduResp)
	{
		ApduSend sendStru = new ApduSend();
		ApduResp respStru = new ApduResp();
		// Parsing must come before the PiccExApi call, which is given both structures; respStru is
		// serialized into apduResp only after that call returns, so whatever it sets reaches the
		// caller.
		sendStru.toBean(apduSend);
		
		/*在此加入相应的执行ISO144443指令*/
		PiccExApi.PiccIsoCommandEx_Api(sendStru, respStru);
		//结构体转成字节流
		ByteUtils.memcpy(apduResp, respStru.toBytes());			 
	}	
	
	static public int ReNameFile_Api(byte[] OldfName, byte[] NewFileName)
	{
		int Ret = 1;
		/*此中添加修改文件名的命令*/
		return Ret;
	}

	static public int ReadFile_Api(byte[] FileName, byte[] Buf, int Start, byte[] Length)
	{
		int Ret = 1;
		/*此中添加读文件的命令*/
		return Ret;
	}

	static public int WriteFile_Api(byte[] FileName, byte[] Buf, int Start, int Length)
	{
		int Ret = 1;
		/*此中添加写文件的命令*/
		return Ret;
	}

	static public int SaveWholeFile_Api(byte[] FileName, byte[] Buf, int Len)
	{
		int Ret = 1;
		/*此中添加保存整个文件的命令*/
		return Ret;
	}

	static public int GetFileSize_Api(byte[] FileName)
	{
		int FileSize = 0;
		/*此中添加获取文件长度的命令*/
		return FileSize;
	}

	static public int DelFile_Api(byte[] FileName)
	{
		int Ret = 1;
		/*此中添加删除文件命令*/
		return Ret;
	}

	static public int PortSends_Api(int comport, byte[] buf, int len)
	{
		int Ret = 1;
		/*此中添加打印命令*/
		return Ret;
	}

	static public void GetSysTime_Api(byte[] Buf)
	{
		
	}

	static public void Delay_Api(int ms)
	{
		SystemApi.Delay_Api(ms);
	}

	static public int Rs232WriteC(byte[] SendBuf, int SendLen)
	{
		int Ret=1;
		/*添加COM串口文本写的相关命令返回Ret*/
		Ret = ExComm.Rs232Write(SendBuf,SendLen);			
		return Ret;
	}

	static public int Rs232ReadC( int funcId,byte[] RecvBufEnv, byte[] iRecvLen, int timeOut)
	{
		int Ret=1;
		/*添加COM串口文本读的相关命令返回Ret*/
		Ret = ExComm.Rs232Read(funcId,RecvBufEnv, iRecvLen, timeOut);
		return Ret;
	}

	static public int SigPadCommandC(int cmd,byte[] pData,byte[] ipDatalen,int TimeOutS)
	{
		int Ret=1;
		/*添加电子签名仪文本通讯的相关配置返回Ret*/
		Ret = ExComm.SigPadCommand(cmd,pData,ipDatalen,TimeOutS);
		
		return Ret;
	}
	
	static public int PPPortSetBaudC(int baud, int databits, int parity, int stopbits)
	{
		int Ret=1;
		/*添加密码键盘串口参数设置的相关配置返回Ret*/
		Ret = ExComm.PPPortSetBaud(baud, databits, parity, stopbits);
		
		return Ret;
	}
   
}
