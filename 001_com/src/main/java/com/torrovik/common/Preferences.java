package com.torrovik.common;

import android.content.Context;

/**
 * Interface that defines basic preferences operations
 */
public interface Preferences {

    /**
     * Save data to preferences
     *
     * @param context      - android context object
     * @param key          - key to store
     * @param value        - value to save
     */
    void saveData(Context context, String key, String value);

    /**
     * Get data from preferences
     *
     * @param context      - android context object
     * @param key          - key of the stored value
     * @return             - stored value
     */
    String getData(Context context, String key);
}
