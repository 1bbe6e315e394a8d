/*
 * Gives the host a static front end for a PIN pad module. The simpler methods pass their arguments
 * straight to native JFun functions, and the two firmware-update methods hand off to PPUpdate. The
 * other methods talk to the pad over serial themselves. Each lays out a command payload in a local
 * buffer and frames it with ExComm.MakeRs232SendPack under a command number. It sends the frame
 * from that same buffer with Rs232Write, then waits in Rs232Read for the reply to the same command
 * number. Most of these return the reply's first byte as the pad's status, and no state is kept
 * between calls.
 */
package com.ex.trans.api;

import android.content.Context;
import android.util.Log;

import com.ex.trans.api.jni.C;
import com.ex.trans.api.jni.JFun;
import com.ex.trans.api.struct.DateUser;
import com.ex.trans.api.struct.TimeUser;
import com.ex.utils.ByteUtils;
import com.ex.utils.PPUpdate;

public class PinpadApi {

	/*
	 * 模组上电初始化
	 */
	public static void PPPowerOn_Api() {
		JFun.PPPowerOn_jni();
	}

	/*
	 * 模组下电
	 */
	public static void PPPowerOff_Api() {
		JFun.PPPowerOff_jni();
	}

	/*
	 * 模组屏清空
	 */
	public static void PPScrCls_Api() {
		JFun.PPScrCls_jni();
	}

	/*
	 * 
	 * @Method CoveDispAmt
	 * 
	 * @Description 将asc的金额字符转换为显示金额
	 * 
	 * @param AscAmt 金额字符数组
	 * @param Out 此缓冲区用于保存输出的金额
	 * 
	 * @return
	 */
	public static int CoveDispAmt(byte[] AscAmt, byte[] Out) {
		return JFun.CoveDispAmt(AscAmt, Out);
	}

	/*
	 * 
	 * @Method PPDisAmt_Api
	 * 
	 * @Description 屏显金额
	 * 
	 * @param AmtBcd bcd格式的金额
	 * @param type
	 * 
	 * @return
	 */
	public static int PPDisAmt_Api(byte[] AmtBcd, int type) {
		return JFun.PPDisAmt_jni(AmtBcd, type);
	}

	/*
	 * 
	 * @Method PPPreGetPwd_Api
	 * 
	 * @Description 密码键盘输入密码初始化
	 * 
	 * @param IndexS
	 * @param IndexLen
	 * @param TlvBuf
	 * @param TlvLen
	 * 
	 * @return
	 */
	public static int PPPreGetPwd_Api(byte[] IndexS, int IndexLen, byte[] TlvBuf, int TlvLen) {
		return JFun.PPPreGetPwd_jni(IndexS, IndexLen, TlvBuf, TlvLen);
	}

	/*
	 * 
	 * @Method PPGetPwd_Api
	 * 
	 * @Description 此函数可以完成获取密码的功能
	 * 
	 * @param wkindex 工作密钥索引
	 * @param min 允许输入的密码最小长度
	 * @param max 允许输入的密码最大长度
	 * @param cardNo 卡号
	 * @param pin 返回的密码
	 * @param mode
	 * 
	 * @return
	 */
	public static int PPGetPwd_Api(int wkindex, int min, int max, byte[] cardNo, byte[] pin, int mode) {
		// 卡号末尾多留一个字节作为字符串结束符
		byte[] cardNumber = new byte[cardNo.length + 1];
		// cardNo must not be null, since its length is read first. The extra last byte of
		// cardNumber stays 0 because Java zero-fills new arrays.
		System.arraycopy(cardNo, 0, cardNumber, 0, cardNo.length);
		return JFun.PPGetPwd_jni(wkindex, min, max, cardNumber, pin, mode);
	}

	/*
	 * 
	 * @Method PPGetExpress_Api
	 * 
	 * @Description 密码键盘快速输入密码
	 * 
	 * @param ExPressPinOut 返回输入的密码
	 * 
	 * @return
	 */
	public static int PPGetExpress_Api(byte[] ExPressPinOut) {
		return JFun.PPGetExpress_jni(ExPressPinOut);
	}

	/*
	 * 
	 * @Method PPWriteMKey_Api
	 * 
	 * @Description 写主密钥
	 * 
	 * @param mkindex 主密钥索引
	 * @param mode
	 * @param data 密钥数据
	 * 
	 * @return
	 */
	public static int PPWriteMKey_Api(int mkindex, int mode, byte[] data) {
		return JFun.PPWriteMKey_jni(mkindex, mode, data);
	}

	/*
	 * 
	 * @Method PPWriteWKey_Api
	 * 
	 * @Description 写工作密钥
	 * 
	 * @param MkeyIndex 已经装载好的主密钥索引
	 * @param WkeyIndex 工作密钥索引
	 * @param mode
	 * @param data 密钥数据
	 * 
	 * @return
	 */
	public static int PPWriteWKey_Api(int MkeyIndex, int WkeyIndex, int mode, byte[] data) {
		return JFun.PPWriteWKey_jni(MkeyIndex, WkeyIndex, mode, data);
	}

	/*
	 * 
	 * @Method PPMac_Api
	 * 
	 * @Description 密码键盘计算MAC
	 * 
	 * @param wkindex 工作密钥索引
	 * @param mode 计算MAC方式
	 * @param data 需要计算MAC的数据
	 * @param Len 需要计算MAC的数据长度
	 * @param Out 计算的MAC结果
	 * @param flag
	 * 
	 * @return
	 */
	public static int PPMac_Api(int wkindex, int mode, byte[] data, int Len, byte[] Out, int flag) {
		return JFun.PPMac_jni(wkindex, mode, data, Len, Out, flag);
	}

	/*
	 * 
	 * @Method PPWriteIcBcKey_Api
	 * 
	 * @Description 金融IC卡增强中装载手机银行密钥
	 * 
	 * @param Inbuf 密钥数据
	 * @param AKeyIndes A密钥索引
	 * @param MasteKeyIndes 主密钥索引
	 * @param MacKeyIndes MAC密钥索引
	 * @param PinKeyIndes PIN密钥索引
	 * @param Flag28
	 * @param BitMap
	 * 
	 * @return
	 */
	public static int PPWriteIcBcKey_Api(byte[] Inbuf, int AKeyIndes, int MasteKeyIndes, int MacKeyIndes,
			int PinKeyIndes, int Flag28, byte[] BitMap) {
		return JFun.PPWriteIcBcKey_jni(Inbuf, AKeyIndes, MasteKeyIndes, MacKeyIndes, PinKeyIndes, Flag28, BitMap);
	}

	/*
	 * 
	 * @Method PPDes_Api
	 * 
	 * @Description 金融IC卡增强中定义的手机银行中需用到的DES计算
	 * 
	 * @param KeyIndex 密钥索引
	 * @param Mode 模式
	 * @param MorWFlag
	 * @param DataIn 输入数据
	 * @param DataInLen 输入数据长度
	 * @param DataOut 输出数据
	 * 
	 * @return
	 */
	public static int PPDes_Api(int KeyIndex, int Mode, int MorWFlag, byte[] DataIn, int DataInLen,
			byte[] DataOut) {
		return JFun.PPDes_jni(KeyIndex, Mode, MorWFlag, DataIn, DataInLen, DataOut);
	}

	/*
	 * 
	 * @Method PPSavePinPadSn_Api
	 * 
	 * @Description 保存密码键盘的SN号
	 * 
	 * @param Sn SN号
	 * 
	 * @return
	 */
	public static int PPSavePinPadSn_Api(byte[] Sn) {
		return JFun.PPSavePinPadSn_jni(Sn);
	}

	/*
	 * 
	 * @Method PPReadPinPadSn_Api
	 * 
	 * @Description 读取保存密码键盘的SN号
	 * 
	 * @param Sn 读出的SN号缓冲
	 * 
	 * @return
	 */
	public static int PPReadPinPadSn_Api(byte[] Sn) {
		return JFun.PPReadPinPadSn_jni(Sn);
	}

	/*
	 * 
	 * @Method PPGetVersion_Api
	 * 
	 * @Description 获取密码键盘的版本号
	 * 
	 * @param lpOut
	 * @param VersionNum
	 * 
	 * @return
	 */
	public static int PPGetVersion_Api(byte[] lpOut, byte[] VersionNum) {
		return JFun.PPGetVersion_jni(lpOut, VersionNum);
	}

	/*
	 * 
	 * @Method PPWriteKey_Api
	 * 
	 * @Description 密钥装载
	 * 
	 * @param SKeyIndex 源密钥索引
	 * @param DKeyIndex 目标密钥索引
	 * @param DKey 目标密钥数据
	 * @param DKeyType 目标密钥类型
	 * @param mode 密钥装载模式
	 * @param KVRData
	 * 
	 * @return
	 */
	public static int PPWriteKey_Api(int SKeyIndex, int DKeyIndex, byte[] DKey, int DKeyType, int mode, byte[] KVRData) {
		return JFun.PPWriteKey_jni( SKeyIndex, DKeyIndex, DKey, DKeyType, mode, KVRData);
	}

	/*
	 * 
	 * @Method PPSetBaude_Api
	 * 
	 * @Description 更改密码键盘通讯端口波特率
	 * 
	 * @param baude
	 * 
	 * @return
	 */
	public static int PPSetBaude_Api(int baude) {
		return JFun.PPSetBaude_jni(baude);
	}

	/*
	 * 
	 * @Method PPUpdateAutoFromOTA_Api
	 * 
	 * @Description 更新密码键盘固件
	 * 
	 * @return
	 */
	public static int PPUpdateAutoFromOTA_Api(PPUpdate.IUpdatePinPadListener Listner) {
		int Ret = 0;
		// The OTA path builds PPUpdate with a null Context and calls the no-argument PPAutoUpdate,
		// returning its result unchanged.
		PPUpdate pinpadUpdate = new PPUpdate(null, Listner);
		Ret = pinpadUpdate.PPAutoUpdate();
		return Ret;
	}

	/*
	 * 
	 * @Method PPUpdateAssetZipFiles_Api
	 * 
	 * @Description 从ZIP文件更新
	 * 
	 * @return
	 */
	public static int PPUpdateAssetZipFiles_Api(Context MyContext, String ZipName,
			PPUpdate.IUpdatePinPadListener Listner) {
		int Ret = 0;
		// Unlike the OTA path, this one supplies a Context, and the zip name goes to the
		// PPAutoUpdate(String) overload.
		PPUpdate pinpadUpdate = new PPUpdate(MyContext, Listner);

		Ret = pinpadUpdate.PPAutoUpdate(ZipName);
		return Ret;
	}

	/*
	 * 
	 * @Method PPGetScanfEx_Api
	 * 
	 * @Description 密码键盘获取扫描枪数据，同时通过电子书写笔收集签名
	 * 
	 * @param Mode 0：不需要电子书写笔签名；1：签名 
	 * @param Min 输入最小长度 
	 * @param Max 输入最大长度 
	 * @param outBuf 返回数据
	 * @param TimeOut 获取的超时时间
	 * @param StartRow 起始 行
	 * @param EndRow  结束行 
	 * @param HowStr
	 * @param DefMode 签名图片默认设置
	 * 
	 * @return 返回错误，0为成功，其他都按错误码错误
	 */
	public static int PPGetScanfEx_Api(int Mode, int Min, int Max, byte[] outBuf, int TimeOut, int StartRow, int EndRow,
			int HowStr, int DefMode) {
		byte[] SendBuf = new byte[600];
		byte[] RecvBuf = new byte[600];
		int SendLen = 0;
		byte[] RecvdLen = new byte[4];
		// A null outBuf returns 238 before anything is sent.
		if (outBuf == null)
			return 238;
		// The status slot is preset to 0xFF. If a read reports success but leaves this byte alone,
		// the method returns (byte)0xFF, which is -1.
		RecvBuf[0] = (byte) 0xFF;

		SendBuf[0] = (byte) Mode;
		SendBuf[1] = (byte) Min;
		SendBuf[2] = (byte) Max;
		SendBuf[3] = (byte) TimeOut;
		SendBuf[4] = (byte) StartRow;
		SendBuf[5] = (byte) EndRow;
		SendBuf[6] = (byte) HowStr;
		SendBuf[7] = (byte) DefMode;
		// After these eight single-byte fields the payload repeats the values. Each int is added
		// as a 4-byte C.U32ToU8Arr encoding, except the two rows, which stay one byte each. That
		// puts Mode, Min, Max and TimeOut at offsets 8 to 23, the rows at 24 and 25, HowStr at 26
		// to 29 and DefMode at 30 to 33, so SendLen ends at 34.
		SendLen = 8;
		byte[] temp = new byte[4];
		// temp is cleared before every conversion so no bytes from the previous value carry over.
		ByteUtils.memset(temp,(byte)0x00, temp.length);
		C.U32ToU8Arr(temp, Mode);
		ByteUtils.memcpy(SendBuf, SendLen, temp, 0, temp.length);
		SendLen += temp.length;
		ByteUtils.memset(temp,(byte)0x00, temp.length);
		C.U32ToU8Arr(temp, Min);
		ByteUtils.memcpy(SendBuf, SendLen, temp, 0, temp.length);
		SendLen += temp.length;
		ByteUtils.memset(temp,(byte)0x00, temp.length);
		C.U32ToU8Arr(temp, Max);
		ByteUtils.memcpy(SendBuf, SendLen, temp, 0, temp.length);
		SendLen += temp.length;
		ByteUtils.memset(temp,(byte)0x00, temp.length);
		C.U32ToU8Arr(temp, TimeOut);
		ByteUtils.memcpy(SendBuf, SendLen, temp, 0, temp.length);
		SendLen += temp.length;
		SendBuf[SendLen++] = (byte) StartRow;
		SendBuf[SendLen++] = (byte) EndRow;
		ByteUtils.memset(temp,(byte)0x00, temp.length);
		C.U32ToU8Arr(temp, HowStr);
		ByteUtils.memcpy(SendBuf, SendLen, temp, 0, temp.length);
		SendLen += temp.length;
		ByteUtils.memset(temp,(byte)0x00, temp.length);
		C.U32ToU8Arr(temp, DefMode);
		ByteUtils.memcpy(SendBuf, SendLen, temp, 0, temp.length);
		SendLen += temp.length;
		// The length returned for command 44 is the number of bytes written from SendBuf. A failed
		// write returns 255.
		int ret = ExComm.MakeRs232SendPack(44, SendBuf, SendLen);
		if (ExComm.Rs232Write(SendBuf, ret) != 0)
			return 255;
		// Rs232Read takes a timeout in milliseconds, so 80000 waits up to 80 seconds for the
		// reply. A read failure returns 3, not the 254 that the short commands use.
		if (ExComm.Rs232Read(44, RecvBuf, RecvdLen, 80000) != 0) {
			return 3;
		}

		// The reported length is clamped to at least 0 and to the smaller of outBuf and RecvBuf.
		// For example, a reported 700 with a 512-byte outBuf copies 512. The copy starts at
		// RecvBuf[0], so outBuf also receives the status byte.
		int CopyLen = C.lArry2int(RecvdLen);
		if (CopyLen < 0)
			CopyLen = 0;
		CopyLen = Math.min(CopyLen, Math.min(outBuf.length, RecvBuf.length));
		ByteUtils.memcpy(outBuf, RecvBuf, CopyLen);
		return RecvBuf[0];
	}

	/*
	 * 
	 * @Method PPPInitEx_Api
	 * 
	 * @Description 初始化密码键盘充许输入pin
	 * 
	 * @return
	 */
	public static int PPPInitEx_Api() {
		byte[] SendBuf = new byte[600];
		byte[] Recv = new byte[600];
		int SendLen = 0;
		byte[] RecvdLen = new byte[4];
		ByteUtils.memset(SendBuf,(byte)0x00, SendBuf.length);
		ByteUtils.memset(Recv,(byte)0x00, Recv.length);

		// SendLen is 0, so command 72 is framed with no payload. Write failure returns 255 and a
		// read timeout after 2000 ms returns 254.
		SendLen = ExComm.MakeRs232SendPack(72, SendBuf, SendLen);
		if (ExComm.Rs232Write(SendBuf, SendLen) != 0) {
			return 255;
		}
		if (ExComm.Rs232Read(72, Recv, RecvdLen, 2000) != 0) {
			return 254;
		}

		return Recv[0];
	}

	/*
	 * 
	 * @Method PPCheckState_Api
	 * 
	 * @Description 检测密码键盘是否在线或键盘状态是否正常。
	 * 
	 * @param timeOutMs 等待应答的超时时间，毫秒，最小100
	 * 
	 * @return 
	 *     -1 发送失败
	 *      0 主机与密码键盘通信正常 
	 * 		1 密码键盘不在线 
	 * 		2 密码键盘工作异常
	 */
	public static int PPCheckState_Api(int timeOutMs) {
		byte[] SendBuf = new byte[32];
		byte[] RecvBuf = new byte[32];
		byte[] RecvdLen = new byte[4];
		int SendLen = 0;
		int Ret = 1;
		// Any timeout of 100 ms or less becomes 100. For example, 50 is raised to 100.
		if (timeOutMs <= 100)
			timeOutMs = 100;
		// Command 255 with an empty payload serves only as a probe; the reply contents are never
		// examined.
		SendLen = ExComm.MakeRs232SendPack(255, SendBuf, 0);
		if (ExComm.Rs232Write(SendBuf, SendLen) != 0) {
			return -1;
		}
		// The Rs232Read result is mapped to the documented codes: -2 becomes 1, 0 becomes 0, and
		// any other value becomes 2.
		Ret = ExComm.Rs232Read(255, RecvBuf, RecvdLen, timeOutMs);
		Log.d("PPCheckState_Api", "result:" + Ret);
		if (Ret == -2) {
			return 1;
		}
		if (Ret == 0) {
			return 0;
		}
		return 2;

	}

	/*
	 * 
	 * @Method SetTimeEx_Api
	 * 
	 * @Description 系统时间增强指令
	 * 
	 * @param Dt 日期
	 * @param Tm 时间
	 * 
	 * @return 原因码：成功失败原因
	 */
	public static int SetTimeEx_Api(DateUser Dt, TimeUser Tm) {
		int SendLen = 0;
		byte[] SendData = new byte[16];
		// pos starts at 2 because C.short2lArry writes the year into bytes 0 and 1.
		int pos = 2;
		C.short2lArry(SendData, Dt.getYear());
		SendData[pos++] = Dt.getMon();
		SendData[pos++] = Dt.getDay();
		SendData[pos++] = Dt.getDow();
		// Byte 5 is skipped and left zero, and GetTimeEx skips the same position when reading. The
		// payload ends with the seconds at byte 8, so pos is 9.
		pos++;
		SendData[pos++] = Tm.getHour();
		SendData[pos++] = Tm.getMin();
		SendData[pos++] = Tm.getSec();
		SendLen = ExComm.MakeRs232SendPack(76, SendData, pos);
		if (ExComm.Rs232Write(SendData, SendLen) != 0) {
			return 255;
		}
		// Only the status byte of the command 76 reply is used.
		byte[] Recv = new byte[128];
		byte[] RecvdLen = new byte[4];
		if (ExComm.Rs232Read(76, Recv, RecvdLen, 2000) != 0) {
			return 254;
		}
		return Recv[0];
	}

	/*
	 * 
	 * @Method GetTimeEx_Api
	 * 
	 * @Description 获取系统时间增强指令
	 * 
	 * @param Dt 日期
	 * @param Tm 时间
	 * 
	 * @return 原因码：成功失败原因
	 */
	public static int GetTimeEx_Api(DateUser Dt, TimeUser Tm) {
		byte[] SendBuf = new byte[128];
		byte[] Recv = new byte[128];
		int SendLen = 0;
		int TemLen = 0;
		// Command 77 asks for the time with an empty payload.
		SendLen = ExComm.MakeRs232SendPack(77, SendBuf, SendLen);
		if (ExComm.Rs232Write(SendBuf, SendLen) != 0) {
			return 255;
		}
		byte[] RecvdLen = new byte[4];
		if (ExComm.Rs232Read(77, Recv, RecvdLen, 2000) != 0) {
			return 254;
		}
		int reLen = C.lArry2int(RecvdLen);
		// The reply must hold at least 10 bytes: one status byte plus the nine time bytes read
		// below, at indexes 0 to 8. It also must not exceed the 128-byte buffer. Otherwise the
		// method returns 254. For example, reLen 10 gives a 9-byte getTimeBytes.
		if (reLen < 10 || reLen > Recv.length) {
			return 254;
		}
		byte[] getTimeBytes = new byte[reLen - 1];
		// The status byte is dropped, so getTimeBytes follows the same layout that SetTimeEx
		// sends.
		System.arraycopy(Recv, 1, getTimeBytes, 0, getTimeBytes.length);
		// Dt and Tm are filled in whatever status byte the pad returned, so callers should check
		// the return value before trusting them.
		Dt.setYear(C.lArry2short(getTimeBytes));
		Dt.setMon(getTimeBytes[2]);
		Dt.setDay(getTimeBytes[3]);
		Dt.setDow(getTimeBytes[4]);
		Tm.setHour(getTimeBytes[6]);
		Tm.setMin(getTimeBytes[7]);
		Tm.setSec(getTimeBytes[8]);

		return Recv[0];
	}
	
	/*
	 * @Method  GetTermInforEx_Api
	 * @Description 获取终端信息
	 *
	 * @param InforOut 输出的数据字符串
	 * @param InBufSize 输入要获取的数据的最大长度，单位byte，最大255
	 * @return 0:成功;其他:失败
	 */
	public static int GetTermInforEx_Api(byte[] InforOut, int InBufSize) {
		byte[] SendBuf = new byte[600];
		byte[] Recv = new byte[600];
		byte[] RecvdLen = new byte[4];
		int SendLen = 1;
		if (InforOut == null) {
			return 238;
		}
		// The size travels as one byte, so larger requests are capped. For example, 300 becomes
		// 255.
		if (InBufSize > 0xFF) {
			InBufSize = 0xFF;
		}
		SendBuf[0] = (byte) InBufSize;
		Recv[0] = (byte) 0xFF;
		SendLen = ExComm.MakeRs232SendPack(45, SendBuf, SendLen);
		if (ExComm.Rs232Write(SendBuf, SendLen) != 0) {
			return 255;
		}
		if (ExComm.Rs232Read(45, Recv, RecvdLen, 2000) != 0) {
			return 254;
		}
		// Exactly InBufSize bytes after the status byte are copied, whatever length the reply
		// reported, and whatever the status. InforOut should therefore hold at least the capped
		// InBufSize bytes.
		ByteUtils.memcpy(InforOut, 0, Recv, 1, InBufSize);
		return Recv[0];

	}

	/**
	 * Sends command 100 to load a DUKPT initial key. The payload is group index, source key index,
	 * key length, then KeyLen key bytes, a 10-byte KSN and the mode byte. For example, a 16-byte
	 * key gives 3+16+10+1 = 30 bytes. KsnIn must hold at least 10 bytes, and a null key or KSN
	 * returns 238.
	 */
	public static int PPDukptWriteTIK_Api(int GroupIdx, int SrcKeyIdx, int KeyLen, byte[] KeyValueIn, byte[] KsnIn,
			int Mode) {
		byte[] SendBuf = new byte[600];
		byte[] Recv = new byte[600];
		byte[] RecvdLen = new byte[4];
		int Point = 0, KsnInLen = 10;
		ByteUtils.memset(SendBuf,(byte)0x00, SendBuf.length);
		ByteUtils.memset(SendBuf,(byte)0x00, SendBuf.length);
		if (KeyValueIn != null && KsnIn != null) {
			SendBuf[Point] = (byte) GroupIdx;
			Point += 1;
			SendBuf[Point] = (byte) SrcKeyIdx;
			Point += 1;
			SendBuf[Point] = (byte) KeyLen;
			Point += 1;
			ByteUtils.memcpy(SendBuf, Point, KeyValueIn, 0, KeyLen);
			Point += KeyLen;
			ByteUtils.memcpy(SendBuf, Point, KsnIn, 0, KsnInLen);
			Point += KsnInLen;
			SendBuf[Point] = (byte) Mode;
			Point += 1;
			int SendLen = Point;

			SendLen = ExComm.MakeRs232SendPack(100, SendBuf, SendLen);
			if (ExComm.Rs232Write(SendBuf, SendLen) != 0) {
				return 255;
			}
			if (ExComm.Rs232Read(100, Recv, RecvdLen, 80000) != 0) {
				return 3;
			}
		} else {
			return 238;
		}

		return Recv[0];
	}

	/**
	 * Sends command 101 with the group index as its only payload byte. The 10-byte KSN after the
	 * status byte is copied to KsnOut only when the status is 0.
	 */
	public static int PPGetDukptKSN_Api(int GroupIdx, byte[] KsnOut) {
		byte[] SendBuf = new byte[600];
		byte[] Recv = new byte[600];
		int SendLen = 1;
		int KsnInLen = 10;
		byte[] RecvdLen = new byte[4];
		ByteUtils.memset(SendBuf,(byte)0x00, SendBuf.length);
		ByteUtils.memset(Recv,(byte)0x00, Recv.length);
		if (KsnOut == null) {
			return 238;
		}
		SendBuf[0] = (byte) GroupIdx;
		SendLen = ExComm.MakeRs232SendPack(101, SendBuf, SendLen);
		if (ExComm.Rs232Write(SendBuf, SendLen) != 0) {
			return 255;
		}
		if (ExComm.Rs232Read(101, Recv, RecvdLen, 80000) != 0) {
			return 3;
		}
		if (Recv[0] == 0) {
			ByteUtils.memcpy(KsnOut, 0, Recv, 1, KsnInLen);
		}

		return Recv[0];
	}

	/**
	 * Sends command 102 with just the group index and returns only the status byte.
	 */
	public static int PPDukptIncreaseKsn_Api(int GroupIdx) {
		byte[] SendBuf = new byte[600];
		byte[] Recv = new byte[600];
		int SendLen = 1;
		byte[] RecvdLen = new byte[4];
		ByteUtils.memset(SendBuf,(byte)0x00, SendBuf.length);
		ByteUtils.memset(Recv,(byte)0x00, Recv.length);
		SendBuf[0] = (byte) GroupIdx;
		SendLen = ExComm.MakeRs232SendPack(102, SendBuf, SendLen);
		if (ExComm.Rs232Write(SendBuf, SendLen) != 0) {
			return 255;
		}
		if (ExComm.Rs232Read(102, Recv, RecvdLen, 80000) != 0) {
			return 3;
		}

		return Recv[0];
	}

	/**
	 * Sends command 103 with five one-byte fields followed by the card number bytes. For example,
	 * a 16-digit card gives 21 payload bytes. If any output buffer is null, it returns 238 before
	 * sending.
	 */
	public static int PPGetPinDukpt_Api(int GroupIdx, int IncKsn, int min, int max, byte[] CardNo, byte[] KsnOut,
			byte[] PinBlockOut) {
		byte[] SendBuf = new byte[600];
		byte[] Recv = new byte[600];
		int Point = 0;
		int KsnInLen = 10;
		int CardLen = 0;
		byte[] RecvdLen = new byte[4];
		ByteUtils.memset(SendBuf,(byte)0x00, SendBuf.length);
		ByteUtils.memset(Recv,(byte)0x00, Recv.length);
		if (CardNo == null || KsnOut == null || PinBlockOut == null)
			return 238;
		SendBuf[Point] = (byte) GroupIdx;
		Point += 1;
		SendBuf[Point] = (byte) IncKsn;
		Point += 1;
		SendBuf[Point] = (byte) min;
		Point += 1;
		SendBuf[Point] = (byte) max;
		Point += 1;
		SendBuf[Point] = (byte) CardNo.length;
		Point += 1;
		ByteUtils.memcpy(SendBuf, Point, CardNo, 0, (byte) CardNo.length);
		Point += (byte) CardNo.length;
		int SendLen = Point;

		SendLen = ExComm.MakeRs232SendPack(103, SendBuf, SendLen);
		if (ExComm.Rs232Write(SendBuf, SendLen) != 0) {
			return 255;
		}

		if (ExComm.Rs232Read(103, Recv, RecvdLen, 80000) != 0) {
			return 3;
		}

		// On status 0 the reply holds the KSN at bytes 1 to 10 and an 8-byte PIN block at bytes 11
		// to 18. Otherwise the output buffers are left untouched.
		if (Recv[0] == 0) {
			ByteUtils.memcpy(KsnOut, 0, Recv, 1, KsnInLen);
			ByteUtils.memcpy(PinBlockOut, 0, Recv, 1 + KsnInLen, 8);
		}
		return Recv[0];
	}

	/**
	 * Sends command 104. The payload is three one-byte fields, a two-byte data length and then
	 * DataInLen bytes of data, using a 2048-byte send buffer. On status 0 the KSN and an 8-byte
	 * MAC are copied out.
	 */
	public static int PPGetMacDukpt_Api(int GroupIdx, int IncKsn, byte[] DataIn, int DataInLen, byte[] MacOut,
			byte[] KsnOut, int Mode) {
		byte[] SendBuf = new byte[2048];
		byte[] Recv = new byte[600];
		int Point = 0;
		int KsnInLen = 10;
		int CardLen = 0;
		byte[] RecvdLen = new byte[4];
		ByteUtils.memset(SendBuf,(byte)0x00, SendBuf.length);
		ByteUtils.memset(Recv,(byte)0x00, Recv.length);
		if (DataIn == null || MacOut == null || KsnOut == null)
			return 238;
		SendBuf[Point] = (byte) GroupIdx;
		Point += 1;
		SendBuf[Point] = (byte) IncKsn;
		Point += 1;
		SendBuf[Point] = (byte) Mode;
		Point += 1;
		// 数据长度，高字节在前
		SendBuf[Point] = (byte) (DataInLen / 256);
		Point += 1;
		// The low byte follows the high byte. For example, DataInLen 300 is sent as 1 and then 44.
		SendBuf[Point] = (byte) (DataInLen % 256);
		Point += 1;
		ByteUtils.memcpy(SendBuf, Point, DataIn, 0, DataInLen);
		Point += DataInLen;
		int SendLen = Point;

		SendLen = ExComm.MakeRs232SendPack(104, SendBuf, SendLen);
		if (ExComm.Rs232Write(SendBuf, SendLen) != 0) {
			return 255;
		}

		if (ExComm.Rs232Read(104, Recv, RecvdLen, 80000) != 0) {

			return 3;
		}

		if (Recv[0] == 0) {
			ByteUtils.memcpy(KsnOut, 0, Recv, 1, KsnInLen);
			ByteUtils.memcpy(MacOut, 0, Recv, 1 + KsnInLen, 8);
		}
		return Recv[0];
	}

	/**
	 * Sends command 105. The payload is four one-byte fields, an 8-byte IV, a two-byte big-endian
	 * length and the data. For example, 16 data bytes give 4+8+2+16 = 30 payload bytes.
	 */
	public static int PPDukptTdes_Api(int KeyNo, int KeyType, int IncKsn, byte[] pucIV, byte[] DataIn, int DataInLen,
			int Mode, byte[] DataOut, byte[] OutKSN) {
		byte[] SendBuf = new byte[2048];
		byte[] Recv = new byte[600];
		int Point = 0;
		byte[] RecvdLen = new byte[4];
		int KsnInLen = 10, IvLen = 8;
		byte[] PucIvTem = new byte[12];
		ByteUtils.memset(SendBuf,(byte)0x00, SendBuf.length);
		ByteUtils.memset(Recv,(byte)0x00, Recv.length);
		ByteUtils.memset(PucIvTem,(byte)0x00, PucIvTem.length);
		if (DataIn == null || DataOut == null || OutKSN == null) {
			return 238;
		}
		SendBuf[Point] = (byte) KeyNo;
		Point += 1;
		SendBuf[Point] = (byte) KeyType;
		Point += 1;
		SendBuf[Point] = (byte) IncKsn;
		Point += 1;
		SendBuf[Point] = (byte) Mode;
		Point += 1;
		// 未传入IV时使用全0的IV
		if (pucIV == null) {
			ByteUtils.memcpy(SendBuf, Point, PucIvTem, 0, IvLen);
		} else {
			// A caller-supplied IV must have at least 8 bytes, since exactly IvLen bytes are
			// copied.
			ByteUtils.memcpy(SendBuf, Point, pucIV, 0, IvLen);
		}
		Point += IvLen;
		// 数据长度，高字节在前
		SendBuf[Point] = (byte) (DataInLen / 256);
		Point += 1;
		SendBuf[Point] = (byte) (DataInLen % 256);
		Point += 1;
		ByteUtils.memcpy(SendBuf, Point, DataIn, 0, DataInLen);
		Point += DataInLen;
		int SendLen = Point;
		SendLen = ExComm.MakeRs232SendPack(105, SendBuf, SendLen);
		if (ExComm.Rs232Write(SendBuf, SendLen) != 0) {
			return 255;
		}
		if (ExComm.Rs232Read(105, Recv, RecvdLen, 80000) != 0) {
			return 3;
		}
		// The KSN and a fixed 16 bytes of DataOut are copied only on status 0, whatever DataInLen
		// was. DataOut needs room for 16 bytes.
		if (Recv[0] == 0) {
			ByteUtils.memcpy(OutKSN, 0, Recv, 1, KsnInLen);
			ByteUtils.memcpy(DataOut, 0, Recv, 1 + KsnInLen, 16);
		}

		return Recv[0];
	}
	

}
