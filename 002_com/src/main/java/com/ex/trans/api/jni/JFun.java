package com.ex.trans.api.jni;

import android.util.Log;

/**
 * Static native bindings to the ExPinpadCore library, which the static initializer loads before
 * any of them can run. Return conventions differ between calls. Most documented calls return 0 on
 * success, but the file calls ReNameFileEx_jni, ReadFileEx_jni, WriteFileEx_jni, DelFileEx_jni and
 * SaveWholeFileEx_jni return 1 on success and 0 on failure. Parameters like outbuffLen, csrLen and
 * atrlen are byte arrays so values can come back out, which an int argument cannot do. A Java
 * array's length is fixed, so each output array must be allocated to the needed size before the
 * call. File names allow at most 16 bytes plus a terminator, so "1.txt" needs 6 bytes. Sm4Calc_jni
 * input must be padded to a multiple of 16, so 20 bytes of data go in as 32.
 */
public class JFun {
	
	static {
		// Runs once, when the class is first initialized and before any method here can be called.
		try {
			// Must come before InitJFun_jni, which is itself native and can only be bound once the
			// library is loaded.
			System.loadLibrary("ExPinpadCore");
			InitJFun_jni();
		} catch (Exception e) {
			// An Exception from either call is logged and swallowed, and the class is still
			// initialized. UnsatisfiedLinkError is an Error, not an Exception, so this catch does
			// not stop it.
			e.printStackTrace();
			Log.d("JFUN", "System.loadLibrary(ExPinpadCore) failed");
		}
	};
	
	static native public int SystemInit_jni(int mode, byte[] data);
	
	static native public void InitJFun_jni();
	
	/**
	 * 版本号查询，用于库版本比对
	 * @param Ver 版本信息
	 * @return none
	 */
	static native public void GetJFunVersion_jni(byte[] Ver);	
	/**
	 * JBIG编码
	 * @param inbuff 待编码数据
	 * @param inbuffLen 待编码数据长度
	 * @param outbuff 编码输出
	 * @param outbuffLen 编码输出数据长度
	 * @return 0-编码成功; 非0-编码失败
	 */
	static native public int JBIGEncode_jni(byte[] inbuff, int inbuffLen, byte[] outbuff, byte[] outbuffLen);
	/**
	 * JBIG解码
	 * @param inbuff 待解码数据
	 * @param inbuffLen 待解码数据长度
	 * @param outbuff 解码输出
	 * @param outbuffLen 解码输出数据长度
	 * @param width 解码输出图片宽度
	 * @param height 解码输出图片高度
	 * @return 0-解码成功; 非0-解码失败
	 */
	static native public int JBIGMemDecode_jni(byte[] inbuff, int inbuffLen, byte[] outbuff, byte[] outbuffLen, byte[] width, byte[] height);
	/**
	 * 图片转Bmp
	 * @param input 输入图片
	 * @param output 输出bmp文件，图片大小不能超过75K
	 * @return 0-转换成功; 非0-转换失败
	 */
	static native public int ToMakeBimap_jni(byte[] input, byte[] output);
	/**
	 * SM4加密
	 * @param in 待运算数据
	 * @param len 待运算数据长度，必须是16的整数倍
	 * @param out 运算输出
	 * @param key 运算秘钥，32个字符（16字节）
	 * @param mode 加解密模式，1: 加密; 0: 解密
	 * @return 0-成功; 非0-失败
	 */
	static native public int Sm4Calc_jni(byte[] in, int len, byte[] out, byte[] key, int mode);
	/**
	 * 将240*80的图片旋转270度，然后生成240*80的新图片，原图片要求240*80
	 * @param inbuff inbuff480B
	 * @param outbuff outbuff480B
	 * @return 0-成功; 非0-失败
	 */
	static native public int BmpTurn240To80_jni(byte[] inbuff, byte[] outbuff);
	/**
	 * 将图片压缩到不超过25k ,然后相应将图片存放到传入的outbuffer
	 * @param inbuff 原bmp图片
	 * @param outbuff 生成的新图片
	 * @return 0-成功；非0-失败
	 */
	static native public int ImageLower_jni(byte[] inbuff, byte[] outbuff);
	/**
	 * SSL生成CSR
	 * @param Subject 为了简化处理该输入项需要传入如下格式的拼装字符串，其中字段缺省情况下赋值为??，若为NULL则表示为空
	 *			C=Country;
	 *			ST=State;
	 *			L=Locality (eg, city);
	 *			O=Organization (eg, company);
	 *			OU=Organizational Unit (eg, section);
	 *			CN=Common Name (eg, support/email);
	 *			如：
	 *			char * csrSub = "C=CN;ST=Sample;L=Sample;O=SampleOrg;OU=300;CN=sample;";
	 *			字符串最大长度为256，首尾均以字符；结尾，中间无空格不换行
	 * @param keyType 生成的密钥对的算法类型0-RSA,1-SM2
	 * @param handle 根据不同的密钥算法类型，handle需要不同的数据类型，
	 * 				（1）当RSA方式时，handle为获取RSA秘钥架构索引信息，为一长整型值
	 * 				（2）当SM2方式时，handle为公钥存储区，其内可先存储其自生的公钥（SM2方式64B,ID缺省），使用应用协议交易，当交易完成后控件将自动存储为CSR
	 * @param keyBit 密钥长度如下：
	 *				（1）RSA,有如下标准，512,1024,2048（建议使用）
	 *				（2）SM2只能为比特长度256bit
	 * @param csr 输出的CSR数据
	 * @param csrLen csr数据长度，当返回成功时，返回实际的csrLen值
	 * @return 0-success; 1－fail；2－file in no exist；-1?hsm timeout its not exist
	 */
	static native public int SslGenCSR_jni(byte[]Subject, int keyType, long handle, int keyBit, byte[] csr, byte[] csrLen);
	/**
	 * 重命名文件
	 * @param OldName 文件原名，比如"1.txt"，最长16个字节加结束符
	 * @param NewName 文件新名字，比如"a.txt"，最长16个字节加结束符
	 * @return 1-成功；0-失败
	 */
	static native public int ReNameFileEx_jni(byte[] OldName,byte[] NewName);
	
	/**
	 * 读取文件属性，长度值为0xFFFFFFFF时，可尝试使用GetFileSize读取长度值
	 * @param Filename 文件名, 比如"1.txt"，最长16个字节加结束符
	 * @param buf  返回实际读取的长度
	 * @param start 读取起始位置
	 * @param length 读取长度,实际字节数, 若buf数组实际长度不够，则可能会长度溢出破坏，strlen(buf)=50时，长度必须小于等于50
	 * @return 1－成功，0－失败
	 */
	static native public int ReadFileEx_jni(byte[] Filename, byte[] buf, int start, byte[] length);
	
	/**
	 * 写文件，文件不存在自动创建，文件名最大为16个英文字符（超长程序没有任何返回值，强制终止运行），外部按实际长度
	 * @param Filename 文件名, 比如"1.txt"，最长16个字节加结束符
	 * @param buf 需要写入的缓存数据
	 * @param start 写入偏移
	 * @param length 写入的长度，字节数
	 * @return 1－成功，0－失败	 
	 */
	static native public int WriteFileEx_jni(byte[] Filename, byte[] buf, int start, int length);
	
	/**
	 * 获取文件长度
	 * @param Filename 文件名, 比如"1.txt"，最长16个字节加结束符
	 * @return >0-返回文件长度;0-失败
	 */
	static native public int GetFileSizeEx_jni(byte[] Filename);
	
	/**
	 * 删除文件，文件名最大为16个英文字符（超出16个字符程序没有任何返回值，强制终止运行）
	 * @param Filename 文件名, 比如"1.txt"，最长16个字节加结束符
	 * @return 1－成功，0－失败
	 */
	static native public int DelFileEx_jni(byte[] Filename);
	
	/**
	 * 直接将完整数据保存文件，加快处理速度，文件名最大为16个英文字符（超出16个字符程序没有任何返回值，强制终止运行）
	 *            Len最大为70K
	 * @param Filename 文件名, 比如"1.txt"，最长16个字节加结束符
	 * @param buf 需要写入的缓存数据
	 * @param length 写入的长度，字节数
	 * @return 1－成功，0－失败
	 */
	static native public int SaveWholeFileEx_jni(byte[] Filename, byte[] buf, int length);
	
	/**
	 * 标准ISO7816/EMV接口
	 * IccIsoCommand(byte cardno,APDU_SEND *ApduSend,APDU_RESP *ApduResp)
	 * IccDetect()
	 * IccInit(byte *resetInfo,byte VCC)
	 * IccPowerOff()
	 * IccActive()
	 * 标准SAM 金卡接口
	 * EmvGenCID3Key()
	 * EmvGenARQC3Key()
	 * EmvInit3()
	 * EmvGPO3()
	 * IccDetect_Api(int cardno)
	 * IccInit_Api(unsigned char slotno, unsigned char mode, unsigned char *atr, unsigned int *atrlen)
	 *			mode
	 *				标准EMV:
	 *					0x00—卡型未知（默认为当前接触卡，见3.1节卡型选择）
	 *					0x01—强制IC卡EMV激活
	 *					0x02—强制IC卡非EMV激活
	 *				特殊EMV:
	 *					0x11—强制IC卡EMV激活
	 *					0x22—强制IC卡非EMV激活
	 *					0x12— 5V卡off-line激活
	 *					0x13— 3V卡激活
	 *					0x14— 1.8V卡激活
	 *			激活卡后返回卡信息，若失败则上述2个参数为0
	 * 
	 * 返回值	 0未打开、2传参错误(字节=1乍复位，2温复位)、无卡、其他(Atr)
	 * IccIsoCommand_Api(unsigned char slotno, APDU_SEND *ApduSend, APDU_RESP *ApduResp)
	 * IccPowerOff_Api(unsigned char slotno)
	 */
	static native public int IccDetectEx_jni(int cardno);
	
	/*
	 * mode	激活模式：
	 *				标准EMV:
	 *					0x00 卡型未知（默认为当前接触卡，见3.1节卡型选择）
	 *					0x01 强制IC卡EMV激活
	 *					0x02 强制IC卡非EMV激活
	 *				特殊EMV:
	 *					0x11 强制IC卡EMV激活
	 *					0x22 强制IC卡非EMV激活
	 */
	//	IO_PORT 当前打开的卡座
	static native public int IccInitEx_jni(int cardno, int mode, byte[] atr, byte[] atrlen);
	
	//IO_PORT 当前打开的卡座 
	static native public void IccPowerOffEx_jni(int cardno);
	   
	//	IO_PORT 当前打开的卡座
	static native public void IccIsoCommandEx_jni(int cardno, byte[] apduSend, byte[] apduResp);
	
	/**
	 * 标准Linux接口
	 * ScrClrLine(byte startline, byte endline)
	 * ScrFontSet(byte fontset)
	 * ScrPrint(byte col , byte line, byte mode,char *str)
	 * ScrPrintEx(byte col , byte line, byte mode, char *str, byte charset)
	 * ScrCls()
	 * ScrClsEx(byte startline, byte endline)
	 * ScrGotoxy(u_char cl, u_char ln)
	 * ScrAttrSet(byte attr)
	 */
	static native public void ScrClsEx_jni();
	
	static native public void ScrClrLineEx_jni(int startline, int endline);
	
	static native public void ScrGrayEx_jni(int gray);
	/**
	 * 背光控制,取值范围0-6,0代表关闭,6代表最亮。每次开机开启为默认值50%亮度
	 * @param level 背光等级0-6,0代表关闭,6时背光最亮
	 */
	static native public void ScrBackLightEx_jni(int level);
	
	static native public void ScrFontSetEx_jni(int font);
	
	static native public void ScrDispEx_jni(int row,int col,byte[]str,int mode);
	
	/**
	 * 显示信号灯控制
	 * @param Lights 0-关闭红灯 1-开启红灯 2-关闭黄灯 3-开启黄灯 4-关闭绿灯 5-开启绿灯
	 * @return 0-操作成功 非0-操作失败
	 */
	static native public int LedLightOnEx_jni(int Lights);
	static native public int LedLightOffEx_jni(int Lights);
	
	static native public int ScrDispSetEx_jni(int dispset, byte[] setcont, byte[] getcont);
	
	static native public void ScrFrameSetColorEx_jni(int Color, int FrontColor, int BackColor);
	
	/**
	 * PICC
	 */
	static native public int PiccOpenEx_jni();
	
	static native public int PiccCloseEx_jni();
	
	/**
	 * 寻卡、激活卡、获取UID
	 * @param mode		0-寻Type A卡
	 *					1-寻Type B卡
	 *					3-寻Type A/B卡
	 * @param atr		返回ATR
	 * @param uid		返回UID
	 * @return			0-找卡成功
	 *					1-检测到多张卡
	 *					2-无卡
	 *					3-通信错误
	 *					其他-不支持的卡
	 */
	static native public int PiccCheckEx_jni(int mode, byte[] atr, byte[] uid);
	
	/**
	 * 控制射频天线断电和通电
	 * @return 0-射频天线断电成功 非0-射频天线断电失败
	 */
	static native public int PiccRemoveEx_jni();
	
	/**
	 * 指令通讯
	 * @param apduSend	见Piccapdusend
	 * @param apduResp	见Piccapduresp
	 */
	static native public void PiccIsoCommandEx_jni(byte[] apduSend, byte[] apduResp);
	
	static native public int PiccQPBOCSaleEx_jni(int termtype,byte[] result);
	
	static native public int PiccQPBOCBalanceEx_jni(byte[] result);
	
	static native public int PiccQPBOCDetailEx_jni(byte[] result);
	
	
	/**********************密码键盘接口********************************/
	
	/**
	 * 密码键盘固件版本查询
	 * @param Versionid	密钥版本信息
	 * @param Cnt 密后范围
	 * @return		0-操作成功；非0-操作失败
	 */
	static native public int PPGetVersion_jni(byte[] Versionid,byte[] Cnt);
	
	/**
	 * 写密钥
	 * @param KeyType 密钥类型 刷卡-1 输密-2
	 * @param KeyIndex 密钥索引
	 * @param Check 验证用的
	 * @param CheckModel 验证模式 无-0x00 DES-0x01 SM-0x11
	 * @param Input 输入主密钥，缺省为n个字节的主密钥;输入工作密钥，缺省为n个字节的工作密钥;输入分散因子，缺省为2个字节分散因子+n个字节的工作密钥，分散因子为0000时，执行普通写密钥
	 * @return	0-操作成功；非0-操作失败
	 */
	static native public int PPWriteKey_jni(int KeyType,int KeyIndex,byte[] Check,int CheckModel,int InputModel ,byte[] Input);
	
	/**
	 * 设置密码键盘波特率
	 * @param baude 波特率
	 * @return	0-操作成功；非0-操作失败
	 */
	static native public int PPSetBaude_jni(int baude);
	
	
	
	
	
	static native public void PPPowerOn_jni();
	
	static native public void PPPowerOff_jni();
	
	static native public void PPScrCls_jni();
	
	
	/**
	 * 密码键盘显示金额
	 * @param Amt 金额
	 * @param AmtLen 金额长度
	 * @return 0-操作成功 非0-操作失败
	 */
	static native public int PPDisAmt_jni(byte[]Amt,int AmtLen);
	
	/**
	 * 密码预算法
	 * @param TypeMode 密码输入模式 普通-0 分期-1 消费撤销-2 预授权-3 余额查询-4 修改密码-5 国密-6 导购员密码-7 调用密码键盘显示输入密码方法
	 * @param TimeOut 密码输入超时时间:秒 
	 * @param Pwd 密码密钥
	 * @param PwdKeyLen 密码密钥长度
	 * @return 0-操作成功 非0-操作失败
	 */
	static native public int PPPreGetPwd_jni(byte[]TypeMode,int TimeOut,byte[]Pwd,int PwdKeyLen);
	
	/**
	 * 密码键盘算法
	 * @param TypeMode 密码输入模式 普通-0 分期-1 消费撤销-2 预授权-3 余额查询-4 修改密码-5 国密-6 导购员密码-7 调用密码键盘显示输入密码方法
	 * @param DesType 算法结果 
	 * @param TimeOut 密码输入超时时间:秒 
	 * @return 0-操作成功 非0-操作失败
	 */
	static native public int PPGetPwd_jni(int TypeMode,int DesType,int TimeOut,byte[]Pwd,byte[]PwdLen,int KeyIdx);
	
	/**
	 * 密码键盘取快递单号
	 * @param ModeTime 超时时间(秒)最大为30秒
	 * @return 0-操作成功 非0-操作失败
	 */
	static native public int PPGetExpress_jni(byte[]ModeTime);
	
	/**
	 * 写主密钥(Master key)
	 * @param KeyIdx 密钥索引
	 * @param MKeyLen 16,24,32字节
	 * @param MKey 主密钥密钥
	 * @return 0-操作成功 非0-操作失败
	 */
	static native public int PPWriteMKey_jni(int KeyIdx,int MKeyLen,byte[]MKey);
	
	/**
	 * 写工作密钥(Work key)
	 * @param DesType 算法结果 0-DES 1-SM4
	 * @param MKeyIdx 主密钥密钥索引
	 * @param AlgKeyIdx 算法密钥索引
	 * @param AlgKey 密钥密钥
	 * @return 0-操作成功 非0-操作失败
	 */
	static native public int PPWriteWKey_jni(int DesType,int MKeyIdx,int AlgKeyIdx,byte[]AlgKey);
	
	/**
	 * Mac计算
	 * @param DesType 算法类型 0-DES 1-SM4
	 * @param AlgKeyIdx 工作密钥索引
	 * @param Data Mac验证串
	 * @param DataLen Mac验证串长度
	 * @param MAC 算法结果
	 * @param Len 算法结果长度
	 * @return 0-操作成功 非0-操作失败
	 */
	static native public int PPMac_jni(int DesType,int AlgKeyIdx,byte[]Data,int DataLen,byte[]MAC,int Len);
	
	/**
	 * 写Mac密钥
	 * @param MKeyIdx 主密钥索引
	 * @param AlgKeyIdx 算法密钥索引
	 * @param KeyLen 密钥长度
	 * @return 0-操作成功 非0-操作失败
	 */
	static native public int PPWriteIcBcKey_jni(byte[]DesType,int MKeyIdx,int AlgKeyIdx,int KeyLen,int Len,int KeyType,byte[]AlgKey);
	
	
	/**
	 * DES算法
	 * @param InOut 算法类型 0-DES 1-SM4
	 * @param MKeyIdx   主密钥索引
	 * @param AlgKeyIdx 工作密钥索引
	 * @param Parameter 加解密数据源
	 * @param ParameterLen 加解密数据源长度
	 * @param CheckValue 算法结果
	 * @return 0-操作成功 非0-操作失败
	 */
	static native public int PPDes_jni(int InOut,int MKeyIdx,int AlgKeyIdx,byte[]Parameter,int ParameterLen,byte[]CheckValue);
	
	
	/**
	 * 写入密码键盘序列号
	 * @param Sn 密码键盘序列号
	 * @return 0-操作成功 非0-操作失败
	 */
	static native public int PPSavePinPadSn_jni(byte[]Sn);
	
	/**
	 * 读取密码键盘序列号
	 * @param Sn 密码键盘序列号
	 * @return 0-操作成功 非0-操作失败
	 */
	static native public int PPReadPinPadSn_jni(byte[]Sn);
	
	/**
	 * 密钥byte数组判断转换
	 * @param ISO1 InOutBuf->ISO1
	 * @param ISO2 ISO1->InOutBuf
	 * @return 0-无效 非0-有效
	 */	
	static native public int CoveDispAmt(byte[]ISO1,byte[]ISO2);
	
	
	/***********************扫码头接口**************************/
	static native public int ScanOpenEx_jni();
	
	static native public int ScanCloseEx_jni();
	
	/**
	 * Native code writes into Data, so its length must already cover the largest result expected.
	 */
	static native public int ScanGetDataEx_jni(byte[] Data,int Mode);
	
	static native public void ScanSetTypeEx_jni(int CodeType);
	
	static native public int ScanBcr39BmpEx_jni(byte[] input,byte[] output);

	static native public int ScanBcr128BmpEx_jni(byte[] input,byte[] output);
	
	/***********************电子签名仪接口**************************/
	static native public int SPadCalEx_jni();
	
	static native public int SPadOpenEx_jni(int mode,int cmd);
	
	static native public int SPadCloseEx_jni();
	
	static native public int SPadStatusEx_jni(byte[] mode,byte[] cmd);
	
	static native public int SPadMakeSignEx_jni(byte[] BmpBuf,int BmpBufLen,byte[] outBmp,int len);
	
	/***********************PC文本传输**************************/
	static native public int FileCRC32_jni(byte[] sourceFilePath,int TargetFilePathLen,byte[] TargetFilePath);
	
	/***********************SM3、SM2相关流程函数**************************/
	static native public void sm3(byte[] sourceFilePath,int TargetFilePathLen,byte[] TargetFilePath);
	static native public int sm3_e(byte[] Sign, int SignLen, byte[]Mksdata , byte[]UserName , int UserNameLen ,byte[] SM2Temp);
	/**
	 * Both arrays are written by the native side and must be allocated beforehand at the sizes the
	 * key formats need.
	 */
	static native public void sm2_keygen(byte[]ASm2privateKey,byte[]ASm2publicKey);
	/**
	 * sign receives the signature and must be allocated before the call.
	 */
	static native public void sm2_sign(byte[]SM2privateqKey,int sourcelen,byte[]sourceFilePath,byte[]targetpath,byte[]sign);
	static native public int sm2_verify(byte[]SM2privateqKey,int sourcelen,byte[]Data,int wioutlen,byte[]sign);
	/**
	 * wioutlen is a byte array, so the output length can come back through it. The same holds in
	 * sm2_decrypt.
	 */
	static native public int sm2_encrypt(byte[]SM2privateqKey,int sourcelen,byte[]Data,byte[]wioutlen,byte[]sign);
	static native public int sm2_decrypt(byte[]SM2privateqKey,int sourcelen,byte[]Data,byte[]wioutlen,byte[]sign);
	
	
	
	/***********************SSL相关流程函数**************************/
	/**
     * Pkcs7签名
     */
    static native public int SslSignPKCS7_Api(byte[] data, byte[] key, int dataLen, byte[] pkcs7, byte[] pkcs7Len);

    /**
     * 解析Pkcs7签名
     */
    static native public int SslParsePKCS7_Api(byte[] data, int len);

    /**
     * 下载证书
     */
    static native public int SslSaveCertS_Api(byte[] cert);
}
