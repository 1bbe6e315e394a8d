/*
 * Persists CashboxSettings as a single JSON string under one key in a named shared-preferences
 * file, and reads it back. Loading parses that string and, if parsing yields null, supplies a
 * fresh CashboxSettings whose four groups are all null.
 */
package com.sdk.common;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;
import com.torrovik.common.utils.JSONUtils;

public class CashboxSettingsPreferences {

    public static final String CASHBOX_SETTINGS_KEY = "cashbox_settings";
    public static final String CASHBOX_SETTINGS_FILE_NAME = "cashbox_settings_file_name";

    public static void saveCashboxSettings(CashboxSettings cashboxSettings, Context context) {
        SharedPreferencesStorage.getInstance().saveSharedPrefString(
                CASHBOX_SETTINGS_KEY,
                JSONUtils.toJSON(cashboxSettings),
                context,
                CASHBOX_SETTINGS_FILE_NAME);
    }

    public static CashboxSettings getCashboxSettings(Context context) {
        String prefStr = SharedPreferencesStorage.getInstance().getSharedPrefString(
                CASHBOX_SETTINGS_KEY,
                context,
                CASHBOX_SETTINGS_FILE_NAME);

        CashboxSettings cashboxSettings = JSONUtils.fromJSON(prefStr, CashboxSettings.class);
        // Never returns null, but on this fallback getEcrSettings logs an error and returns null.
        return cashboxSettings != null ? cashboxSettings : new CashboxSettings();
    }
}
