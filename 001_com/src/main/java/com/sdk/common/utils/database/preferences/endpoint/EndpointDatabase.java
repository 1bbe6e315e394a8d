/*
 * Keeps endpoint state in the "ENDPOINT" shared-preferences file through SharedPreferencesStorage:
 * a send-endpoint flag, a flow id, a step id and a list of variables stored as JSON strings.
 * Callers reach one process-wide instance through getInstance. That instance holds no data itself,
 * so every getter reads the file again. Variables are added only by setVariables, which filters
 * and appends them, and are removed only by clearAll, which wipes the whole file.
 */
package com.sdk.common.utils.database.preferences.endpoint;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

import java.util.ArrayList;
import java.util.List;

public class EndpointDatabase {
    private static final Object lock = new Object();
    /**
     * Set once under lock and volatile, so a thread on the unlocked fast path in getInstance sees
     * a fully built instance.
     */
    private static volatile EndpointDatabase ourInstance;


    public static EndpointDatabase getInstance() {
        EndpointDatabase localInstance;
        localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (lock) {
                // Checked again inside the lock because another thread may have created the
                // instance between the first check and taking the lock.
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new EndpointDatabase();
                }
            }
        }

        return localInstance;
    }


    private final String ENDPOINT_PREF_NAME = "ENDPOINT";
    private final String ENDPOINT_KEY = "ENDPOINT_KEY";
    private final String FLOW_ID_KEY = "FLOW_ID_KEY";
    private final String STEP_ID_KEY = "STEP_ID_KEY";
    private final String VARIABLES_KEY = "VARIABLES_KEY";


    public void setNeedSendEndpoint(Context context, boolean needSendEndpoint) {
        SharedPreferencesStorage.getInstance().saveSharedPrefBoolean(ENDPOINT_KEY, needSendEndpoint,
                context, ENDPOINT_PREF_NAME);
    }

    public boolean getNeedSendEndpoint(Context context) {
        return SharedPreferencesStorage.getInstance().getSharedPrefBoolean(ENDPOINT_KEY,
                context, ENDPOINT_PREF_NAME);
    }


    public void setFlowId(Context context, String flowId) {
        SharedPreferencesStorage.getInstance().saveSharedPrefString(FLOW_ID_KEY, flowId,
                context, ENDPOINT_PREF_NAME);
    }

    public String getFlowId(Context context) {
        return SharedPreferencesStorage.getInstance().getSharedPrefString(FLOW_ID_KEY,
                context, ENDPOINT_PREF_NAME);
    }


    public void setStepId(Context context, String stepId) {
        SharedPreferencesStorage.getInstance().saveSharedPrefString(STEP_ID_KEY, stepId,
                context, ENDPOINT_PREF_NAME);
    }

    public String getStepId(Context context) {
        return SharedPreferencesStorage.getInstance().getSharedPrefString(STEP_ID_KEY,
                context, ENDPOINT_PREF_NAME);
    }


    /**
     * Read, append, write: the stored list is loaded, the filtered new entries go on its end, and
     * the whole list is written back, so earlier variables stay and a name set twice is stored
     * twice.
     */
    public void setVariables(Context context, List<CommandAction.SetVar> newFillSetVars) {
        SharedPreferencesStorage storage = SharedPreferencesStorage.getInstance();
        List<String> stringSetVars = storage.getSharedPrefStringList(VARIABLES_KEY,
                context, ENDPOINT_PREF_NAME);
        List<String> newSetVarsString = convertSetVarsToString(newFillSetVars);
        stringSetVars.addAll(newSetVarsString);

        storage.saveSharedPrefStringList(VARIABLES_KEY, stringSetVars, context, ENDPOINT_PREF_NAME);
    }

    public List<CommandAction.SetVar> getVariables(Context context) {
        SharedPreferencesStorage storage = SharedPreferencesStorage.getInstance();
        List<String> stringSetVars = storage.getSharedPrefStringList(VARIABLES_KEY,
                context, ENDPOINT_PREF_NAME);

        return convertStringsToSetVars(stringSetVars);
    }

    /**
     * Removes every key in the file: the flag, both ids and all accumulated variables.
     */
    public void clearAll(Context context) {
        SharedPreferencesStorage.getInstance().clearAll(context, ENDPOINT_PREF_NAME);
    }


    /**
     * Each stored string is parsed back with Gson in stored order, and an empty stored list gives
     * an empty result.
     */
    private List<CommandAction.SetVar> convertStringsToSetVars(List<String> stringSetVars) {
        List<CommandAction.SetVar> setVars = new ArrayList<>();
        Gson gson = new GsonBuilder().create();
        for (String setVar : stringSetVars) {
            setVars.add(gson.fromJson(setVar, CommandAction.SetVar.class));
        }

        return setVars;
    }

    /**
     * Only names starting with FIN_ survive, and only when ShieldHelper reports neither sharp nor
     * percents in the value; each survivor is rebuilt from name and value and serialised with
     * getJson. Example: given FIN_A and TERM_ID, TERM_ID is dropped, and FIN_A is kept only if
     * both checks return false.
     */
    private List<String> convertSetVarsToString(List<CommandAction.SetVar> setVars) {
        List<String> stringSetVars = new ArrayList<>();
        for (CommandAction.SetVar setVar : setVars) {
            String value = setVar.getValue();
            String var = setVar.getVar();
            if (!ShieldHelper.haveSharp(value) && !ShieldHelper.havePercents(value)
                    && !var.equals("RC_PAN") && !var.equals("RC_EXP_DATE") && var.startsWith("FIN_")) {
                CommandAction.SetVar finSetVar = new CommandAction.SetVar(var, value);
                stringSetVars.add(finSetVar.getJson());
            }

        }

        return stringSetVars;
    }
}
