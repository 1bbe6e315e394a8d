package com.torrovik.common;

import android.content.Context;

/**
 * Preferences whose values are kept encrypted; the terminal holds one for the integrity hashes.
 */
public abstract class BaseEncryptPreferences implements Preferences {

    public abstract void removeData(Context context, String key);
}
