package com.torrovik.common.preferences;

import android.content.Context;
import android.util.Log;

import com.sdk.common.rkl.KeyStoreEncrypter;
import com.torrovik.common.BaseEncryptPreferences;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;

/**
 * Values encrypted with KeyStoreEncrypter and kept as hex in their own preferences file, apart
 * from the terminal preferences whose hash they hold.
 */
public class EncryptPreferences extends BaseEncryptPreferences {
    private static final String TAG = EncryptPreferences.class.getCanonicalName();
    private static final String PREF_NAME = "ENCRYPT_PREFERENCES";

    @Override
    public void saveData(Context context, String key, String value) {
        try {
            String encrypted = ByteUtils.bytesToHexString(KeyStoreEncrypter.getInstance().encrypt(value.getBytes()));
            SharedPreferencesStorage.getInstance().saveSharedPrefString(key, encrypted, context, PREF_NAME);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Null when nothing is stored under the key or it cannot be decrypted.
     */
    @Override
    public String getData(Context context, String key) {
        String encrypted = SharedPreferencesStorage.getInstance().getSharedPrefString(key, context, PREF_NAME);
        if (encrypted == null) {
            return null;
        }
        try {
            return new String(KeyStoreEncrypter.getInstance().decrypt(ByteUtils.hexStringToByteArray(encrypted)));
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public void removeData(Context context, String key) {
        SharedPreferencesStorage.getInstance().removePref(key, context, PREF_NAME);
    }
}
