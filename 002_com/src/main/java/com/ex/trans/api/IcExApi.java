package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;
import com.ex.trans.api.struct.ApduResp;
import com.ex.trans.api.struct.ApduSend;

/**
 * Contact card slot: thin wrappers over JFun.
 */
public class IcExApi {

	/** @return 0 when a card is in slot */
	public static int IccDetectEx_Api(int slot) {
		return JFun.IccDetectEx_jni(slot);
	}

	/** Powers the card up; atr gets the answer to reset and atrLen its length (2 bytes little-endian). */
	public static int IccInitEx_Api(int slot, int mode, byte[] atr, byte[] atrLen) {
		return JFun.IccInitEx_jni(slot, mode, atr, atrLen);
	}

	public static void IccPowerOffEx_Api(int slot) {
		JFun.IccPowerOffEx_jni(slot);
	}

	/** Results are visible only through apduResp, as in PiccExApi.PiccIsoCommandEx_Api. */
	public static void IccIsoCommandEx_Api(int slot, ApduSend apduSend, ApduResp apduResp) {
		byte[] temp = new byte[apduResp.size()];
		JFun.IccIsoCommandEx_jni(slot, apduSend.toBytes(), temp);
		apduResp.toBean(temp);
	}
}
