package com.ex.trans.api;

import com.ex.trans.api.constants.ExComConstants;
import com.ex.trans.api.jni.C;
import com.ex.utils.ByteUtils;

/**
 * Serial link to the pinpad through the registered IRs232Oper. A frame is SOH (0x01), command,
 * data length (2 bytes, high byte first), data, ETX (0x03) and a CRC-16 (polynomial 0x1021,
 * start 0, high byte first) over command to ETX: NOUSEDATALEN (7) bytes around the data. The pad
 * answers with a frame carrying the same command; its data starts with a status byte.
 */
public class ExComm {

	public interface IRs232Oper {
		/** @return 0 when all bytes were sent */
		int portSends(byte[] sendbuf, int sendlen);

		/** @return bytes read (0 when none arrived in time), negative on error */
		int portRecvs(byte[] recvbuf, int recvlen);

		int portSetBaud(int iBaud, int iData, int iParity, int iStop);
	}

	private static final byte SOH = 0x01;
	private static final byte ETX = 0x03;
	private static final int HEAD_LEN = 4;

	private static volatile IRs232Oper rs232Oper;

	public static void setRs232Oper(IRs232Oper oper) {
		rs232Oper = oper;
	}

	/**
	 * Frames the first len bytes of buf in place (buf needs len + 7 bytes).
	 *
	 * @return the frame length
	 */
	public static int MakeRs232SendPack(int cmd, byte[] buf, int len) {
		System.arraycopy(buf, 0, buf, HEAD_LEN, len);
		buf[0] = SOH;
		buf[1] = (byte) cmd;
		buf[2] = (byte) (len / 256);
		buf[3] = (byte) (len % 256);
		buf[HEAD_LEN + len] = ETX;
		int crc = crc16(buf, 1, HEAD_LEN + len);
		buf[HEAD_LEN + len + 1] = (byte) (crc >> 8);
		buf[HEAD_LEN + len + 2] = (byte) crc;
		return len + ExComConstants.NOUSEDATALEN;
	}

	/** @return 0 when sent, else the port's code (-1 without a port) */
	public static int Rs232Write(byte[] buf, int len) {
		IRs232Oper oper = rs232Oper;
		if (oper == null) {
			return -1;
		}
		return oper.portSends(buf, len);
	}

	/**
	 * Reads frames until one for funcId arrives; its data goes to RecvBuf (cut to its size) and
	 * the data length to RecvdLen (4 bytes little-endian). Frames for other commands are skipped.
	 *
	 * @return 0 on success, -1 without a port or on a port error, -2 when nothing came in
	 *         timeOut ms, -3 on a damaged frame
	 */
	public static int Rs232Read(int funcId, byte[] RecvBuf, byte[] RecvdLen, int timeOut) {
		IRs232Oper oper = rs232Oper;
		if (oper == null) {
			return -1;
		}
		byte[] frame = new byte[ExComConstants.MAXSENDRECVLEN * 4];
		int got = 0;
		int need = 1;
		int timerId = SystemApi.TimerSet_Api();
		while (SystemApi.TimerCheck_Api(timerId, timeOut) == 0) {
			byte[] part = new byte[need - got];
			int n = oper.portRecvs(part, part.length);
			if (n < 0) {
				return -1;
			}
			if (n == 0) {
				continue;
			}
			System.arraycopy(part, 0, frame, got, n);
			got += n;
			if (frame[0] != SOH) {
				got = 0;
				continue;
			}
			if (got < HEAD_LEN) {
				need = HEAD_LEN;
				continue;
			}
			int dataLen = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
			need = dataLen + ExComConstants.NOUSEDATALEN;
			if (need > frame.length) {
				return -3;
			}
			if (got < need) {
				continue;
			}
			int crc = ((frame[need - 2] & 0xFF) << 8) | (frame[need - 1] & 0xFF);
			if (frame[HEAD_LEN + dataLen] != ETX || crc != crc16(frame, 1, HEAD_LEN + dataLen)) {
				return -3;
			}
			if ((frame[1] & 0xFF) == (funcId & 0xFF)) {
				int copy = Math.min(dataLen, RecvBuf.length);
				ByteUtils.memcpy(RecvBuf, 0, frame, HEAD_LEN, copy);
				C.int2lArry(RecvdLen, dataLen);
				return 0;
			}
			got = 0;
			need = 1;
		}
		return -2;
	}

	/**
	 * Sends the first ipDatalen (4 bytes little-endian) bytes of pData as command cmd to the
	 * signature pad and puts its answer back into pData and ipDatalen.
	 */
	public static int SigPadCommand(int cmd, byte[] pData, byte[] ipDatalen, int TimeOutS) {
		int len = C.lArry2int(ipDatalen);
		byte[] send = new byte[len + ExComConstants.NOUSEDATALEN];
		ByteUtils.memcpy(send, pData, len);
		int sendLen = MakeRs232SendPack(cmd, send, len);
		if (Rs232Write(send, sendLen) != 0) {
			return ExComConstants.RS232WRITEFAIL;
		}
		if (Rs232Read(cmd, pData, ipDatalen, TimeOutS * 1000) != 0) {
			return ExComConstants.RS232READFAIL;
		}
		return 0;
	}

	public static int PPPortSetBaud(int baud, int databits, int parity, int stopbits) {
		IRs232Oper oper = rs232Oper;
		if (oper == null) {
			return -1;
		}
		return oper.portSetBaud(baud, databits, parity, stopbits);
	}

	private static int crc16(byte[] buf, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			crc ^= (buf[i] & 0xFF) << 8;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}
}
