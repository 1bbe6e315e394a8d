package com.ex.utils;

/**
 * Writes caught exceptions to the Android log.
 */
public class Log {

	private static final String TAG = "ExApi";

	public static void writeLog(Throwable e) {
		android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
	}
}
