/*
 * Keeps a receipt number as a decimal string in the "RCPT_NO" shared-preferences file, behind a
 * lazily created process-wide instance. Callers can set it directly or move it up or down by one.
 * Each step reads the stored string, parses it, adjusts it and writes it back.
 */
package com.sdk.common.utils.database.preferences.recept;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;

public class ReceiptNumberDatabase {

    private static final Object lock = new Object();
    private static volatile ReceiptNumberDatabase ourInstance;


    public static ReceiptNumberDatabase getInstance() {
        ReceiptNumberDatabase localInstance;
        localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new ReceiptNumberDatabase();
                }
            }
        }

        return localInstance;
    }

    private final String RCPT_NO_PREF_NAME = "RCPT_NO";
    private final String RCPT_NO_KEY = "RCPT_NO_KEY";


    /**
     * A null number is ignored, so the stored value stays as it was instead of being cleared.
     */
    public void setRcptNo(Context context, String rcptNo) {
        if (rcptNo != null) {
            SharedPreferencesStorage.getInstance().saveSharedPrefString(RCPT_NO_KEY,
                    rcptNo, context, RCPT_NO_PREF_NAME);
        }
    }

    public String getRcptNo(Context context) {
        return SharedPreferencesStorage.getInstance().getSharedPrefString(RCPT_NO_KEY, context, RCPT_NO_PREF_NAME);
    }

    /**
     * A missing or empty value starts the count at "1"; otherwise "41" becomes "42". A non-numeric
     * value makes parseInt throw before anything is saved, and "2147483647" wraps to
     * "-2147483648".
     */
    public void incrementRcptNo(Context context) {
        SharedPreferencesStorage storage = SharedPreferencesStorage.getInstance();
        String value = storage.getSharedPrefString(RCPT_NO_KEY, context, RCPT_NO_PREF_NAME);
        if (value == null || value.isEmpty()) {
            value = "1";
        } else {
            int num = Integer.parseInt(value) + 1;
            value = String.valueOf(num);
        }

        storage.saveSharedPrefString(RCPT_NO_KEY, value, context, RCPT_NO_PREF_NAME);
    }

    /**
     * A missing or empty value is also set to "1", not "0". There is no lower bound, so "1"
     * becomes "0" and then "-1".
     */
    public void decrementRcptNo(Context context) {
        SharedPreferencesStorage storage = SharedPreferencesStorage.getInstance();
        String value = storage.getSharedPrefString(RCPT_NO_KEY, context, RCPT_NO_PREF_NAME);
        if (value == null || value.isEmpty()) {
            value = "1";
        } else {
            int num = Integer.parseInt(value) - 1;
            value = String.valueOf(num);
        }

        storage.saveSharedPrefString(RCPT_NO_KEY, value, context, RCPT_NO_PREF_NAME);
    }
}
