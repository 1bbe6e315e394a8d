/*
 * Wraps android.util.Log so that each call first reads the LOG_ENABLE boolean through Preferences.
 * Logging stays on until false is stored, because the default is true. When logging is disabled,
 * each method returns 0 instead of the platform's return value. Each call reads SharedPreferences
 * again, so a change to the flag takes effect on the next log call.
 */
package com.torrovik.asap.utils;

import android.content.Context;

public class Log {
    public static final String KEY_PROP_ENABLE = "LOG_ENABLE";

    public static int i(Context context, String tag, String msg) {
        if (isEnable(context))
            return android.util.Log.i(tag, msg);
        return 0;
    }

    public static int d(Context context, String tag, String msg) {
        if (isEnable(context))
            return android.util.Log.d(tag, msg);
        return 0;
    }

    public static int d(Context context, String tag, String msg, Throwable tr) {
        if (isEnable(context))
            return android.util.Log.d(tag, msg, tr);
        return 0;
    }

    public static int v(Context context, String tag, String msg) {
        if (isEnable(context))
            return android.util.Log.v(tag, msg);
        return 0;
    }

    public static int e(Context context, String tag, String msg) {
        if (isEnable(context))
            return android.util.Log.e(tag, msg);
        return 0;
    }

    public static int w(Context context, String tag, String msg) {
        if (isEnable(context))
            return android.util.Log.w(tag, msg);
        return 0;
    }

    private static boolean isEnable(Context context) {
        return Preferences.getDataBoolean(context, KEY_PROP_ENABLE, true);
    }
}
