package com.sdk.common.utils.database.preferences;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;

/**
 * The application's settings, as strings in the "APP_PREFERENCES" preferences file.
 */
public class AppPreferences {

    private static final String PREF_NAME = "APP_PREFERENCES";

    public static void saveData(Context context, String key, String data) {
        SharedPreferencesStorage.getInstance().saveSharedPrefString(key, data, context, PREF_NAME);
    }

    /**
     * An empty string when the key is absent.
     */
    public static String getData(Context context, String key) {
        return getData(context, key, "");
    }

    public static String getData(Context context, String key, String defaultVal) {
        String data = SharedPreferencesStorage.getInstance().getSharedPrefString(key, context, PREF_NAME);
        return data != null ? data : defaultVal;
    }
}
