package com.torrovik.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stateless helper over SharedPreferences. Each call opens the named file in private mode. Every
 * write uses commit(), which blocks the calling thread until the value is on disk. Reading a key
 * with a getter of a different type than it was saved with throws ClassCastException.
 */
public class SharedPreferencesStorage {

    /**
     * volatile so that no thread sees a partly constructed instance through the double-checked
     * locking below.
     */
    private static volatile SharedPreferencesStorage ourInstance;
    private final static Object lock = new Object();

    public static SharedPreferencesStorage getInstance() {
        // Reading the field once into a local keeps the fast path to a single volatile read.
        SharedPreferencesStorage localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (lock) {
                // Re-read under the lock, because another thread may have created the instance
                // while this one waited.
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new SharedPreferencesStorage();
                }
            }
        }
        return localInstance;
    }

    /**
     * Gets the SharedPreferences file with the given name
     * Then returns the stored string
     *
     * @param key key for search string
     * @param context Current context in which SharedPreferences need to be resolved
     * @return value
     */
    public String getSharedPrefString(String key, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode
        // null when the key is absent.
        return sp.getString(key, null);
    }

    /**
     * Save string in private shared preferences
     *
     * @param key key for saving string
     * @param value value to be saved
     * @param context Current context in which SharedPreferences need to be resolved
     */
    public void saveSharedPrefString(String key, String value, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Gets the SharedPreferences file with the given name
     * Then returns the stored int
     *
     * @param  key key for search string
     * @param context Current context in which SharedPreferences need to be resolved
     * @return value
     */
    public int getSharedPrefInt(String key, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        // -1 when the key is absent, which cannot be told apart from a stored -1; use
        // getSharedPrefIntIfExist for that.
        return sp.getInt(key, -1);
    }

    // returns null when the key is absent
    public Integer getSharedPrefIntIfExist(String key, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        if (!sp.contains(key)) {
            return null;
        }

        // The key was checked above, so the -1 default does not apply here.
        return sp.getInt(key, -1);
    }

    /**
     * Save int in private shared preferences
     *
     * @param key key for saving int
     * @param value value to be saved
     * @param context Current context in which SharedPreferences need to be resolved
     */
    public void saveSharedPrefInt(String key, int value, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Gets the SharedPreferences file with the given name
     * Then returns the stored long
     *
     * @param key key for search string
     * @param context Current context in which SharedPreferences need to be resolved
     * @return value
     */
    public long getSharedPrefLong(String key, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        // -1 when the key is absent, as with ints.
        return sp.getLong(key, -1);
    }

    /**
     * Save long in private shared preferences
     *
     * @param key   key for saving long
     * @param value value to be saved
     * @param context Current context in which SharedPreferences need to be resolved
     */
    public void saveSharedPrefLong(String key, long value, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Gets the SharedPreferences file with the given name
     * Then returns the stored double
     *
     * @param key key for search string
     * @param context Current context in which SharedPreferences need to be resolved
     * @return value
     */
    public double getSharedPrefDouble(String key, Context context, String preferencesFileName) {
        // Reinterprets the raw bits stored by saveSharedPrefDouble. An absent key gives the bits
        // of -1 (all ones), which decode to NaN, not -1.0.
        return Double.longBitsToDouble(getSharedPrefLong(key, context, preferencesFileName));
    }

    /**
     * Save double in private shared preferences
     *
     * @param key key for saving double
     * @param value value to be saved
     * @param context Current context in which SharedPreferences need to be resolved
     */
    public void saveSharedPrefDouble(String key, double value, Context context, String preferencesFileName) {
        // SharedPreferences has no double type, so the exact IEEE 754 bits are stored as a long.
        // Raw bits keep even NaN payloads unchanged.
        saveSharedPrefLong(key, Double.doubleToRawLongBits(value), context, preferencesFileName);
    }

    /**
     * Gets the SharedPreferences file with the given name
     * Then returns the stored float
     *
     * @param key key for search string
     * @param context Current context in which SharedPreferences need to be resolved
     * @return value
     */
    public float getSharedPrefFloat(String key, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        // -1.0f when the key is absent.
        return sp.getFloat(key, -1);
    }

    /**
     * Save float in private shared preferences
     *
     * @param key key for saving float
     * @param value value to be saved
     * @param context Current context in which SharedPreferences need to be resolved
     */
    public void saveSharedPrefFloat(String key, float value, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Gets the SharedPreferences file with the given name
     * Then returns the stored boolean
     *
     * @param key key for search string
     * @param context Current context in which SharedPreferences need to be resolved
     * @return value
     */
    public boolean getSharedPrefBoolean(String key, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        // false when the key is absent.
        return sp.getBoolean(key, false);
    }

    /**
     * Save boolean in private shared preferences
     *
     * @param key key for saving boolean
     * @param value value to be saved
     * @param context Current context in which SharedPreferences need to be resolved
     */
    public void saveSharedPrefBoolean(String key, boolean value, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Gets the SharedPreferences file with the given name
     * Then returns the stored list
     *
     * @param key key for search string
     * @param context Current context in which SharedPreferences need to be resolved
     * @return value
     */
    public List<Integer>  getSharedPrefIntList(String key, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        String strValue = sp.getString(key, null);
        // An absent key and an empty string both give an empty list. An empty list is saved as "",
        // so it reads back empty.
        if (strValue == null) {
            return new ArrayList<>();
        }

        if (strValue.isEmpty()) {
            return new ArrayList<>();
        }

        // Parses the format written by saveSharedPrefIntList: values separated by '-', with "null"
        // for null elements.
        String[] strings = strValue.split("-");
        List<Integer> result = new ArrayList<>(strings.length);
        String sign = "";
        for(String str: strings) {
            if (str.isEmpty()) {
                // An empty piece is the minus sign of the next negative value.
                sign = "-";
            } else if (str.equals("null")) {
                result.add(null);
            } else {
                // Throws NumberFormatException for any element that is not a decimal int.
                result.add(Integer.parseInt(sign + str));
                sign = "";
            }
        }

        return result;
    }

    /**
     * Save list in private shared preferences
     *
     * @param key key for saving list
     * @param value value to be saved
     * @param context Current context in which SharedPreferences need to be resolved
     */
    public void saveSharedPrefIntList(String key, List<Integer> value, Context context, String preferencesFileName) {
        // value must not be null; value.size() would throw.
        List<String> strings = new ArrayList<>(value.size());
        for (Integer integer : value) {
            if (integer == null) {
                strings.add("null");
            } else {
                strings.add(integer.toString());
            }
        }

        // For example, [1, null, 3] is stored as "1-null-3", and an empty list as "".
        String string = TextUtils.join("-", strings);

        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, string);
        editor.commit();
    }

    /**
     * Gets the SharedPreferences file with the given name
     * Then returns the stored list
     *
     * @param key key for search string
     * @param context Current context in which SharedPreferences need to be resolved
     * @return value
     */
    public List<Long>  getSharedPrefLongList(String key, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        String strValue = sp.getString(key, null);
        if (strValue == null) {
            return new ArrayList<>();
        }

        if (strValue.isEmpty()) {
            return new ArrayList<>();
        }

        // Same format and null handling as the int list, parsed as longs.
        String[] strings = strValue.split("-");
        List<Long> result = new ArrayList<>(strings.length);
        String sign = "";
        for(String str: strings) {
            if (str.isEmpty()) {
                // An empty piece is the minus sign of the next negative value.
                sign = "-";
            } else if (str.equals("null")) {
                result.add(null);
            } else {
                result.add(Long.parseLong(sign + str));
                sign = "";
            }
        }

        return result;
    }

    /**
     * Save list in private shared preferences
     *
     * @param key key for saving list
     * @param value value to be saved
     * @param context Current context in which SharedPreferences need to be resolved
     */
    public void saveSharedPrefLongList(String key, List<Long> value, Context context, String preferencesFileName) {
        // Same encoding as saveSharedPrefIntList: "null" for null elements, joined with '-'.
        List<String> strings = new ArrayList<>(value.size());
        for (Long l : value) {
            if (l == null) {
                strings.add("null");
            } else {
                strings.add(l.toString());
            }
        }

        String string = TextUtils.join("-", strings);

        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, string);
        editor.commit();
    }

    public List<String> getSharedPrefStringList(String key, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        // An absent key gives an empty list, so the "[]" default below is never used.
        if (!sp.contains(key)) {
            return new ArrayList<>();
        }

        String strVal = sp.getString(key, "[]");

        try {
            // Stored as JSON array text, so elements may contain any characters, including '-'.
            JSONArray jsonArray = new JSONArray(strVal);
            List<String> res = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                res.add(jsonArray.getString(i));
            }

            return res;
        } catch (JSONException e) {
            // A stored value that is not a JSON array, such as one written by
            // saveSharedPrefString, ends in an unchecked exception, not an empty list.
            throw new RuntimeException("Invalid value in storage");
        }
    }

    public void saveSharedPrefStringList(String key, List<String> value, Context context, String preferencesFileName) {
        // Null is rejected explicitly. An empty list is stored as "[]" and reads back empty.
        if(value == null) {
            throw new IllegalArgumentException("value cant be null");
        }

        JSONArray jsonArray = new JSONArray();
        for (String string : value) {
            jsonArray.put(string);
        }

        String strVal = jsonArray.toString();
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, strVal);
        editor.commit();
    }

    public Set<String> getSharedPrefStringSet(String key, Context context, String preferencesFileName) {
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        if (!sp.contains(key)) {
            return new HashSet<>();
        }

        // The returned set must not be modified; copy it before changing it.
        return sp.getStringSet(key, new HashSet<>());
    }

    public void saveSharedPrefStringSet(String key, Set<String> value, Context context, String preferencesFileName) {
        if (value == null) {
            throw new IllegalArgumentException("value cant be null");
        }

        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        SharedPreferences.Editor editor = sp.edit();
        // A set keeps neither order nor duplicates; use the string list methods when either
        // matters.
        editor.putStringSet(key, value);
        editor.commit();
    }

    public void removePref(String key, Context context, String preferencesFileName){
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }

    public boolean hasKey(String key, Context context, String preferencesFileName){
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE); // 0 - for private mode (apply(),commit())

        // True for a key of any stored type.
        return sp.contains(key);
    }

    public void clearAll(Context context, String preferencesFileName){
        SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes every key in the named file, including keys not written through this class.
        editor.clear();
        editor.commit();
    }
}
