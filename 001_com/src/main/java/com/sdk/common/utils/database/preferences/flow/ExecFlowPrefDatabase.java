/*
 * Stores a single is-flow boolean under IS_FLOW in the "EXEC_FLOW" shared-preferences file, behind
 * a lazily created process-wide instance.
 */
package com.sdk.common.utils.database.preferences.flow;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;

public class ExecFlowPrefDatabase {
    private static final Object lock = new Object();
    private static volatile ExecFlowPrefDatabase ourInstance;


    /**
     * Double-checked locking: the volatile field is read without the lock and checked again inside
     * it, so only one instance is ever created.
     */
    public static ExecFlowPrefDatabase getInstance() {
        ExecFlowPrefDatabase localInstance;
        localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new ExecFlowPrefDatabase();
                }
            }
        }
        return localInstance;
    }


    private final String EXEC_FLOW_PREF_NAME = "EXEC_FLOW";

    private final String IS_FLOW_KEY = "IS_FLOW";

    /*----------------------------------------------------------------------------------------------
    FLOW
    ----------------------------------------------------------------------------------------------*/

    public void setIsFlow(Context context, boolean isFlow) {
        SharedPreferencesStorage.getInstance().saveSharedPrefBoolean(IS_FLOW_KEY, isFlow, context, EXEC_FLOW_PREF_NAME);
    }

    /**
     * If setIsFlow has never been called, this returns whatever SharedPreferencesStorage gives for
     * an absent boolean key.
     */
    public boolean getIsFlow(Context context) {
        return SharedPreferencesStorage.getInstance().getSharedPrefBoolean(IS_FLOW_KEY, context, EXEC_FLOW_PREF_NAME);
    }
}
