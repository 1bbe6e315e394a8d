/*
 * Reads and writes string settings of the hardware layer by handing each key and the caller's
 * context to the shared SharedPreferencesStorage instance, always under one fixed file name.
 */
package com.torrovik.cardterminal.hal.util;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;

/**
 * String settings of the hardware layer, kept in the "com.torrovik.cardterminal_preferences"
 * shared preferences.
 */
public class Preferences {

    /**
     * Both methods use this one name, so a value stored by saveDataStr is found by getDataStr
     * under the same key.
     */
    private static final String FILE_NAME = "com.torrovik.cardterminal_preferences";

    /**
     * What comes back for a key never saved is decided by SharedPreferencesStorage, not here.
     */
    public static String getDataStr(Context context, String key) {
        return SharedPreferencesStorage.getInstance().getSharedPrefString(key, context, FILE_NAME);
    }

    public static void saveDataStr(Context context, String key, String value) {
        SharedPreferencesStorage.getInstance().saveSharedPrefString(key, value, context, FILE_NAME);
    }
}
