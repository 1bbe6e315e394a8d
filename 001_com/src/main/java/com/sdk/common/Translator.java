/*
 * Holds translation dictionaries for three languages in one shared instance. load(Context) empties
 * the dictionaries and refills each from its file in conffiles, where every line of the form
 * key=value adds one entry. get looks a key up in the chosen dictionary and falls back to the key
 * itself. Lookups made while load is running may see a dictionary that is still empty or only
 * partly filled.
 */
package com.sdk.common;

import android.content.Context;
import android.util.Log;

import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Translator {

    private static final String TAG = Translator.class.getCanonicalName();

    /**
     * Single instance created eagerly; the private constructor prevents any other.
     */
    private static final Translator ourInstance = new Translator();

    private static final String ENG_TRANSLATE_FILE = "EN.LNG";
    private static final String CH_TRANSLATE_FILE = "CH.LNG";
    private static final String DEFAULT_TRANSLATE_FILE = "DEF.LNG";

    /**
     * Concurrent maps let get run on other threads while load writes.
     */
    private final ConcurrentHashMap<String, String> engDictionary = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> chinaDictionary = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> defaultDictionary = new ConcurrentHashMap<>();

    public static Translator getInstance() {
        return ourInstance;
    }

    private Translator() {
    }

    /**
     * Clears first, so a language whose file is missing or unreadable ends up empty rather than
     * keeping its old entries.
     */
    public void load(Context context) {
        engDictionary.clear();
        chinaDictionary.clear();
        defaultDictionary.clear();
        load(context, ENG_TRANSLATE_FILE, engDictionary);
        load(context, CH_TRANSLATE_FILE, chinaDictionary);
        load(context, DEFAULT_TRANSLATE_FILE, defaultDictionary);
    }

    /**
     * Default-language lookup. A null key gives an empty string and an unknown key returns itself,
     * so get("OK") is "OK" when DEF.LNG has no such line.
     */
    public String get(String key) {
        if (key == null) return "";
        String value = defaultDictionary.get(key);
        return value != null ? value : key;
    }

    /**
     * A null key or language yields an empty string. DEFAULT delegates to get(key), and the other
     * languages fall back to the key when no entry exists.
     */
    public String get(String key, Language language) {
        if (key == null || language == null) {
            return "";
        }
        ConcurrentHashMap<String, String> dictionary = null;
        switch (language) {
            case DEFAULT:
                return get(key);
            case ENG:
                dictionary = engDictionary;
                break;
            case CH:
                dictionary = chinaDictionary;
                break;
        }
        String value = dictionary != null ? dictionary.get(key) : null;
        return value != null ? value : key;
    }

    /**
     * Загружает справочник из файла.
     *
     * @param srcFile         имя файла со справочником.
     * @param destDictionary  справочник, в который будет загружен словарь.
     */
    private void load(Context context, String srcFile, Map<String, String> destDictionary) {

        // A null reader means the file could not be opened, and the dictionary is left as it is.
        FileReader fileReader = FilesUtils.getFileReader(context, "conffiles", srcFile);
        if (fileReader == null) {
            return;
        }

        BufferedReader bufferedReader = new BufferedReader(fileReader);

        try {

            String line;
            line = bufferedReader.readLine();
            while (line != null) {
                lineToDictionary(destDictionary, line);
                line = bufferedReader.readLine();
            }
        } catch (IOException e) {

            Logger.instance().e(TAG, Log.getStackTraceString(e));

        } finally {

            try {
                // The two readers are closed in separate try blocks, so a failure closing one
                // still lets the other be closed, and each failure is logged.
                bufferedReader.close();
            } catch (IOException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
            }

            try {
                fileReader.close();
            } catch (IOException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Добавляет пару ключ-значение из строки в словарь.
     *
     * @param dictionary словарь с данными.
     * @param line       формат "ключ=значение"
     *                   Также можно добавлять символы "\n", для добавления в значение разрывов строки, или символ табуляции "\t"
     */
    private void lineToDictionary(Map<String, String> dictionary, String line) {
        if (line == null || dictionary == null) return;
        // Limit 2 splits only at the first '=', so "a=b=c" gives key "a" and value "b=c". A line
        // without '=' yields one part and is skipped.
        String[] split = line.split("=", 2);

        String key;
        String value;
        if (split.length == 2) {
            key = split[0];
            value = split[1];
            if (key == null || value == null) {
                return;
            }
        } else {
            return;
        }

        // Turns the two-character escapes into real newline and tab characters; keys are not
        // unescaped.
        value = value.replace("\\n", "\n").replace("\\t", "\t");

        // A later line with the same key replaces the earlier one. A line starting with '=' stores
        // an empty key.
        dictionary.put(key, value);
    }

    public enum Language {ENG, CH, DEFAULT}
}
