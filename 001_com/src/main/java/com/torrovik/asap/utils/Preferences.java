/*
 * Static helpers read and write typed values in a single SharedPreferences file, "ASAPPrefs",
 * opened in mode 0 (private). Every save uses commit, which writes synchronously; the lint
 * suppressions mark that choice. getDataString also recovers from a key whose stored value is not
 * a string.
 */
package com.torrovik.asap.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class Preferences {
    private static final String TAG = Preferences.class.getCanonicalName();

    @SuppressLint("ApplySharedPref")
    public static void saveDataInt(@NonNull Context context, @NonNull String key, int value) {
        SharedPreferences sharedPref = context.getSharedPreferences("ASAPPrefs", 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getDataInt(@NonNull Context context, @NonNull String key, int defValue) {
        SharedPreferences sharedPref = context.getSharedPreferences("ASAPPrefs", 0);
        return sharedPref.getInt(key, defValue);
    }

    @SuppressLint("ApplySharedPref")
    public static void saveDataBoolean(@NonNull Context context, @NonNull String key, boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences("ASAPPrefs", 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getDataBoolean(@NonNull Context context, @NonNull String key, boolean defValue) {
        SharedPreferences sharedPref = context.getSharedPreferences("ASAPPrefs", 0);
        return sharedPref.getBoolean(key, defValue);
    }

    @SuppressLint("ApplySharedPref")
    public static void saveDataString(@NonNull Context context, @NonNull String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences("ASAPPrefs", 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * getString throws ClassCastException when the stored value has another type. The value is
     * then read as an int, using defValue parsed as the int default, and rewritten as a string.
     * For example, a stored int 5 returns "5" and is saved as "5". If the stored value is not an
     * int either, or defValue is null or non-numeric so parseInt fails, defValue is saved and
     * returned.
     */
    public static String getDataString(@NonNull Context context, @NonNull String key, String defValue) {
        SharedPreferences sharedPref = context.getSharedPreferences("ASAPPrefs", 0);
        try {
            return sharedPref.getString(key, defValue);
        } catch (ClassCastException ex) {
            Log.w(context, TAG,
                    String.format("Set preferences key = %s type to string, while get exception: %s", key, ex.getMessage()));
            try {
                String oldValue = String.valueOf(sharedPref.getInt(key, Integer.parseInt(defValue)));
                sharedPref.edit().remove(key);
                saveDataString(context, key, oldValue);
                return oldValue;
            } catch (ClassCastException | NumberFormatException ignore) {
                sharedPref.edit().remove(key);
                saveDataString(context, key, defValue);
                return defValue;
            }
        }
    }
}
