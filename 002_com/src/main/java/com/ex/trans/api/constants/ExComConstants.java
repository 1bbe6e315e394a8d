/*
 * Assigns operation identifiers 0 to 26 with no gaps, then defines serial error codes and packet
 * length values for the external-device link.
 */
package com.ex.trans.api.constants;

public class ExComConstants {
		
	public final static int PICCOPENEX_API 			= 	0;
	public final static int PICCCLOSEEX_API			= 	1;
	public final static int PICCCHECKEX_API			=	2;
	public final static int PICCISOCOMMANDEX_API 	= 	3;
	public final static int PICCREMOVEEX_API 		= 	4;
	public final static int ICCDETECTEX_API			= 	5;
	public final static int ICCINITEX_API	 		= 	6;
	public final static int ICCPOWEROFFEX_API	 	= 	7;
	public final static int ICCISOCOMMANDEX_API 	= 	8;
	public final static int SCRCLSEX_API 			= 	9;
	public final static int SCRCLRLINEEX_API 		= 	10;
	public final static int SCRGRAYEC_API 			= 	11;
	public final static int SCRBACKLIGHTEX_API 		=	12;
	public final static int SCRFONTSETEX_API 		= 	13;
	public final static int SCRDISPEX_API		 	= 	14;
	public final static int PPGETPWDEX_API 			= 	15;
	public final static int PPGETEXPRESSEX_API 		= 	16;
	public final static int PPWRITEMKEYEX_API 		= 	17;
	public final static int PPWRITEWKEYEX_API 		= 	18;
	public final static int PPMACEX_API 			= 	19;
	public final static int PPWRITEICBCKEYEX_API 	= 	20;
	public final static int PPDESEX_API 			= 	21;
	public final static int PPSAVEPINPADSNEX_API 	= 	22;
	public final static int PPREADPINPADSNEX_API 	= 	23;

	
	/**
	 * Numbering continues from 24 so that no two operations share a number.
	 */
	public final static int QPBOCSALEEX_API		 	= 	24;
	public final static int QPBOCBALANCEEX_API 		= 	25;
	public final static int QPBOCDETAILEX_API 		= 	26;



	/* error code */	
	public final static int RS232WRITEFAIL=0xff;
	/**
	 * Write and read failures use 0xff and 0xfe, distinct from each other and from the 0-26
	 * identifiers.
	 */
	public final static int RS232READFAIL =0xfe;
	/**
	 * One packet is bounded at 600 bytes, and NOUSEDATALEN counts 7 bytes that lie outside the
	 * data field.
	 */
	public final static int MAXSENDRECVLEN=600;//通讯包长度值
	public final static int NOUSEDATALEN =0x07;	//除去数据域之外的其他长度
	public final static int SOH_LEN		 =0x01; 
	public final static int PINPADCOM=1;//为密码键盘使用串口


	
}
