package com.ex.trans.api.struct;

import com.ex.base.interfaces.StructInterface;
import com.ex.trans.api.jni.C;

/**
 * APDU to send, laid out for the native side as Command[4], Lc (2 bytes little-endian),
 * DataIn[512], Le (2 bytes little-endian), EnableCancel: 521 bytes.
 */
public class ApduSend implements StructInterface {

	public static final int DATA_SIZE = 512;

	public byte[] Command = new byte[4];
	public short Lc;
	public byte[] DataIn = new byte[DATA_SIZE];
	public short Le;
	public byte EnableCancel;

	@Override
	public byte[] toBytes() {
		byte[] out = new byte[size()];
		byte[] s = new byte[2];
		System.arraycopy(Command, 0, out, 0, 4);
		C.short2lArry(s, Lc);
		System.arraycopy(s, 0, out, 4, 2);
		System.arraycopy(DataIn, 0, out, 6, DATA_SIZE);
		C.short2lArry(s, Le);
		System.arraycopy(s, 0, out, 6 + DATA_SIZE, 2);
		out[8 + DATA_SIZE] = EnableCancel;
		return out;
	}

	@Override
	public void toBean(byte[] in) {
		byte[] s = new byte[2];
		System.arraycopy(in, 0, Command, 0, 4);
		System.arraycopy(in, 4, s, 0, 2);
		Lc = C.lArry2short(s);
		System.arraycopy(in, 6, DataIn, 0, DATA_SIZE);
		System.arraycopy(in, 6 + DATA_SIZE, s, 0, 2);
		Le = C.lArry2short(s);
		EnableCancel = in[8 + DATA_SIZE];
	}

	@Override
	public int size() {
		return 4 + 2 + DATA_SIZE + 2 + 1;
	}
}
