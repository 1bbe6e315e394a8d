package com.ex.trans.api;

import com.ex.trans.api.jni.C;
import com.ex.utils.ByteUtils;

/**
 * Magnetic stripe reader, framed here and sent through ExComm. Codes: 255 when the write fails,
 * 254 when the read fails, else the pad's status.
 */
public class MagCardExApi {

	private static final int CMD_MAG_OPEN = 0x37;
	private static final int CMD_MAG_CLOSE = 0x38;
	private static final int CMD_MAG_SWIPED = 0x39;
	private static final int CMD_MAG_READ = 0x3A;

	public static int MagOpenEx_Api() {
		return LcdExApi.exchange(CMD_MAG_OPEN, new byte[16], 0, 2000);
	}

	public static int MagCloseEx_Api() {
		return LcdExApi.exchange(CMD_MAG_CLOSE, new byte[16], 0, 2000);
	}

	/** @return 0 when a card was swiped */
	public static int MagSwipedEx_Api() {
		return LcdExApi.exchange(CMD_MAG_SWIPED, new byte[16], 0, 2000);
	}

	/**
	 * Reads the swiped tracks into data; len gets their length (2 bytes little-endian).
	 *
	 * @return the pad's status, 0x31 when tracks were read
	 */
	public static int MagReadEx_Api(byte[] data, byte[] len) {
		byte[] send = new byte[16];
		int sendLen = ExComm.MakeRs232SendPack(CMD_MAG_READ, send, 0);
		if (ExComm.Rs232Write(send, sendLen) != 0) {
			return 255;
		}
		byte[] recv = new byte[data.length + 1];
		byte[] recvLen = new byte[4];
		if (ExComm.Rs232Read(CMD_MAG_READ, recv, recvLen, 2000) != 0) {
			return 254;
		}
		int dataLen = Math.min(Math.max(C.lArry2int(recvLen) - 1, 0), data.length);
		ByteUtils.memcpy(data, 0, recv, 1, dataLen);
		C.short2lArry(len, (short) dataLen);
		return recv[0];
	}
}
