/*
 * Command-line tool that GZIP-compresses one file: main checks that args[0] names an existing
 * regular file, picks the output path and calls compress, which streams the bytes through a
 * GZIPOutputStream in 4 KB chunks. Errors inside compress are logged and printed, not thrown, so
 * only the argument checks end with a nonzero exit.
 */
package com.ex.compress;

import com.ex.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 本类主要提供将一个文件进行压缩
 */
public class CompressFile {

	private static void usage() {
		System.out.println("");
	}

	/**
	 * 压缩文件
	 */
	private static void compress(File srcFile, File outFile) {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(outFile);
			GZIPOutputStream gzOut = new GZIPOutputStream(out);

			int count;
			byte[] buffer = new byte[4096];
			// read returns -1 at end of file, which ends the loop, and each write copies only the
			// count bytes actually read.
			while ((count = in.read(buffer, 0, buffer.length)) > 0) {
				gzOut.write(buffer, 0, count);
			}
			// Closing the GZIP stream writes its trailer and also closes out, so the later close
			// of out in finally is a repeat close.
			gzOut.close();

			System.out.println("" + srcFile.getPath() + "");
			System.out.println("" + outFile.getPath());
			System.out.println("");
		} catch (Exception e) {
			Log.writeLog(e);
			e.printStackTrace();
			System.out.println("");
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				Log.writeLog(e);
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				Log.writeLog(e);
			}
		}
	}
	/**
	 * 
	 * 参数说明: args[0]:要压缩的文件名
	 * 
	 * args[1]:压缩后的文件名
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		if (args == null || args.length < 1) {
			usage();
			System.exit(1);
		}
		File srcFile = new File(args[0]);
		if (!srcFile.exists()) {
			System.out.println(srcFile.getName() + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			System.exit(1);
		}
		if (!srcFile.isFile()) {
			System.out.println(srcFile.getName() + "");
			System.exit(1);
		}
		File outFile = null;
		if (args.length > 1)
			outFile = new File(args[1]);
		else
			outFile = new File(args[0] + "");
		compress(srcFile, outFile);
	}

}
