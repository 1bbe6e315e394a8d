package com.ex.trans.api.struct;

import com.ex.base.interfaces.StructInterface;
import com.ex.trans.api.jni.C;

/**
 * APDU answer, laid out for the native side as ReadCardDataOk (1 = answer received), LenOut
 * (2 bytes little-endian), DataOut[512], SWA, SWB: 517 bytes.
 */
public class ApduResp implements StructInterface {

	public static final int DATA_SIZE = 512;

	public byte readCardDataOk;
	public short lenOut;
	public byte[] dataOut = new byte[DATA_SIZE];
	public byte sWA;
	public byte sWB;

	public byte getReadCardDataOk() {
		return readCardDataOk;
	}

	public short getLenOut() {
		return lenOut;
	}

	public byte[] getDataOut() {
		return dataOut;
	}

	public byte getsWA() {
		return sWA;
	}

	public byte getsWB() {
		return sWB;
	}

	@Override
	public byte[] toBytes() {
		byte[] out = new byte[size()];
		byte[] s = new byte[2];
		out[0] = readCardDataOk;
		C.short2lArry(s, lenOut);
		System.arraycopy(s, 0, out, 1, 2);
		System.arraycopy(dataOut, 0, out, 3, DATA_SIZE);
		out[3 + DATA_SIZE] = sWA;
		out[4 + DATA_SIZE] = sWB;
		return out;
	}

	@Override
	public void toBean(byte[] in) {
		byte[] s = new byte[2];
		readCardDataOk = in[0];
		System.arraycopy(in, 1, s, 0, 2);
		lenOut = C.lArry2short(s);
		System.arraycopy(in, 3, dataOut, 0, DATA_SIZE);
		sWA = in[3 + DATA_SIZE];
		sWB = in[4 + DATA_SIZE];
	}

	@Override
	public int size() {
		return 1 + 2 + DATA_SIZE + 2;
	}
}
