/*
 * Keeps a request counter in Preferences under REQUEST_ID: curr reads it, defaulting to "0", and
 * next increments it, stores it and returns it.
 */
package com.torrovik.asap.client;

import android.content.Context;

import com.torrovik.asap.utils.Preferences;

public class CreateID {
    public static final String REQ_ID_KEY = "REQUEST_ID";

    public static String curr(Context context) {
        String first_id = "0";
        return Preferences.getDataString(context, REQ_ID_KEY, first_id);
    }

    public static String next(Context context) {
        int ID = 0;
        try {
            // An unparseable stored value leaves ID at 0, and reaching Integer.MAX_VALUE also
            // resets it to 0; for example, "41" becomes "42".
            ID = Integer.parseInt(curr(context)) + 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (ID == Integer.MAX_VALUE) {
            ID = 0;
        }
        String nextID = String.valueOf(ID);
        Preferences.saveDataString(context, REQ_ID_KEY, nextID);
        return nextID;
    }
}
