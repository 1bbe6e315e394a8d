package com.ex.utils;

import android.content.Context;

import com.ex.trans.api.ExComm;
import com.ex.trans.api.constants.GlobalConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Sends firmware files from a ZIP to the pinpad in numbered blocks. The OTA variant takes the ZIP
 * from the application directory, the other one from the app's assets.
 */
public class PPUpdate {

	public interface IUpdatePinPadListener {
		void onProgress(String fileName, int sentBytes, int totalBytes);
	}

	private static final int CMD_UPDATE = 0x3B;
	private static final int BLOCK_SIZE = 512;
	private static final String OTA_FILE = "pinpad_update.zip";

	private final Context context;
	private final IUpdatePinPadListener listener;

	public PPUpdate(Context context, IUpdatePinPadListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/** 0 when every file was taken by the pinpad, 1 when the ZIP can't be read, else the pad's code. */
	public int PPAutoUpdate() {
		try (InputStream in = new FileInputStream(new File(GlobalConstants.CurAppDir, OTA_FILE))) {
			return sendZip(in);
		} catch (IOException e) {
			Log.writeLog(e);
			return 1;
		}
	}

	public int PPAutoUpdate(String zipName) {
		try (InputStream in = context.getAssets().open(zipName)) {
			return sendZip(in);
		} catch (IOException e) {
			Log.writeLog(e);
			return 1;
		}
	}

	private int sendZip(InputStream in) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			if (entry.isDirectory()) {
				continue;
			}
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = zip.read(buf)) > 0) {
				file.write(buf, 0, n);
			}
			int ret = sendFile(entry.getName(), file.toByteArray());
			if (ret != 0) {
				return ret;
			}
		}
		return 0;
	}

	// Block payload: 2-byte block number (high byte first), last-block flag, file name length, name, data.
	private int sendFile(String name, byte[] data) {
		byte[] nameBytes = CommonConvert.StringToBytes(name);
		int blocks = Math.max(1, (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE);
		for (int i = 0; i < blocks; i++) {
			int off = i * BLOCK_SIZE;
			int len = Math.min(BLOCK_SIZE, data.length - off);
			byte[] send = new byte[4 + nameBytes.length + len + 16];
			int pos = 0;
			send[pos++] = (byte) (i / 256);
			send[pos++] = (byte) (i % 256);
			send[pos++] = (byte) (i == blocks - 1 ? 1 : 0);
			send[pos++] = (byte) nameBytes.length;
			ByteUtils.memcpy(send, pos, nameBytes, 0, nameBytes.length);
			pos += nameBytes.length;
			ByteUtils.memcpy(send, pos, data, off, len);
			pos += len;
			int sendLen = ExComm.MakeRs232SendPack(CMD_UPDATE, send, pos);
			if (ExComm.Rs232Write(send, sendLen) != 0) {
				return 255;
			}
			byte[] recv = new byte[16];
			byte[] recvLen = new byte[4];
			if (ExComm.Rs232Read(CMD_UPDATE, recv, recvLen, 10000) != 0) {
				return 254;
			}
			if (recv[0] != 0) {
				return recv[0];
			}
			if (listener != null) {
				listener.onProgress(name, off + len, data.length);
			}
		}
		return 0;
	}
}
