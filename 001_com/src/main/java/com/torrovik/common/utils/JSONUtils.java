/*
 * Converts objects to and from JSON with Gson, covering only fields marked @Expose. Any exception
 * is logged, and null is returned in its place.
 */
package com.torrovik.common.utils;

import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JSONUtils {
	private final static String TAG = JSONUtils.class.getCanonicalName();
	
	public static <T> String toJSON(T data) {
		String json = null;
		Gson gson;
		try {
			// A new Gson is built on every call. Fields without @Expose are left out of the output
			// and stay at their defaults when parsing.
			gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			
			json = gson.toJson(data);
		} catch (Exception e) {
			Logger.instance().e(TAG, Log.getStackTraceString(e));
		}
		return json;
	}
	
	public static <T> T fromJSON(String json, Class<T> type) {
		T object = null;
		Gson gson;
		try {
			gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			object = gson.fromJson(json, type);
		} catch (Exception e) {
			Logger.instance().e(TAG, Log.getStackTraceString(e));
		}
		return object;
	}
}
