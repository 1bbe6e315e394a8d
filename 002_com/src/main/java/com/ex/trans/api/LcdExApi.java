package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;
import com.ex.utils.ByteUtils;
import com.ex.utils.PinpadFace;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Pinpad screen, LEDs and beeper. Calls without a native entry are framed here and sent through
 * ExComm; they return 255 when the write fails, 254 when the read fails, else the pad's status.
 */
public class LcdExApi {

	private static final int CMD_BEEP = 0x35;
	private static final int CMD_PINPAD_FACE = 0x36;

	public static void ScrClsEx_Api() {
		JFun.ScrClsEx_jni();
	}

	/** Shows str (sent as GBK, NUL-terminated) at row and col with display mode. */
	public static void ScrDispEx_Api(int row, int col, String str, int mode) {
		byte[] text = str.getBytes(Charset.forName("GBK"));
		byte[] buf = new byte[text.length + 1];
		ByteUtils.memcpy(buf, text);
		JFun.ScrDispEx_jni(row, col, buf, mode);
	}

	public static int LedLightOnEx_Api(int lights) {
		return JFun.LedLightOnEx_jni(lights);
	}

	public static int LedLightOffEx_Api(int lights) {
		return JFun.LedLightOffEx_jni(lights);
	}

	/** Beeps in the given mode for ms milliseconds. */
	public static int BeefEx_Api(char mode, short ms) {
		byte[] send = new byte[16];
		send[0] = (byte) mode;
		send[1] = (byte) (ms >> 8);
		send[2] = (byte) ms;
		return exchange(CMD_BEEP, send, 3, 2000);
	}

	/**
	 * Sets the idle screen from count lines; each goes out as row, column, attribute, text length
	 * and the text up to its first 0.
	 */
	public static int ScrPinpadFaceEx_Api(List<PinpadFace> faces, int count) {
		byte[] send = new byte[1 + count * 260 + 16];
		int pos = 0;
		send[pos++] = (byte) count;
		for (int i = 0; i < count; i++) {
			PinpadFace face = faces.get(i);
			int len = ByteUtils.strlen(face.getScrBuf());
			send[pos++] = (byte) face.getRow();
			send[pos++] = (byte) face.getCol();
			send[pos++] = (byte) face.getAtr();
			send[pos++] = (byte) len;
			ByteUtils.memcpy(send, pos, face.getScrBuf(), 0, len);
			pos += len;
		}
		return exchange(CMD_PINPAD_FACE, send, pos, 2000);
	}

	static int exchange(int cmd, byte[] send, int len, int timeOut) {
		int sendLen = ExComm.MakeRs232SendPack(cmd, send, len);
		if (ExComm.Rs232Write(send, sendLen) != 0) {
			return 255;
		}
		byte[] recv = new byte[16];
		byte[] recvLen = new byte[4];
		if (ExComm.Rs232Read(cmd, recv, recvLen, timeOut) != 0) {
			return 254;
		}
		return recv[0];
	}
}
