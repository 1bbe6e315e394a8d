/*
 * Holds the logger switches: enabled, file output, logcat output and minimum level. Only the four
 * @Expose fields are stored, as Gson JSON, in a private SharedPreferences entry. init overwrites
 * the in-memory values from the stored JSON while the weakly held context is alive, and each
 * setter saves the whole object at once. Lombok generates the getters and toString.
 */
package com.torrovik.utils.logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.lang.ref.WeakReference;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class LoggerSettings {
    private final String TAG = LoggerSettings.class.getCanonicalName();

    @Expose
    private boolean isEnable;
    @Expose
    private boolean toFile;
    @Expose
    private boolean toLogcat;
    @Expose
    private Level level;

    private WeakReference<Context> context = null;

    private final String LOGGER_SETTINGS_FILE_NAME = "LOGGER_SETTINGS";
    private final String LOGGER_SETTINGS_KEY = "LOGGER_SETTINGS";

    /**
     * true gives enabled at VERBOSE, false gives disabled at ERROR; both outputs start on.
     */
    public LoggerSettings(boolean isDebug){
        this.isEnable = isDebug;
        this.toFile = true;
        this.toLogcat = true;
        this.level = isDebug ? Level.VERBOSE : Level.ERROR;
    }

    public void init(){
        if(context == null || context.get() == null) return;

        String json = getSettingsFromPreferences(context.get());

        if(json != null && !json.isEmpty()){
            // A parse failure is logged and returns null, which leaves the current values
            // unchanged.
            LoggerSettings settings = fromJSON(json, LoggerSettings.class);

            if(settings != null){
                this.isEnable = settings.isEnable();
                this.toFile = settings.isToFile();
                this.toLogcat = settings.isToLogcat();
                this.level = settings.getLevel();
            }
        }
    }

    /**
     * Each setter saves through context.get(), so setContext with a live context must come first.
     */
    public void setLevel(Level level) {
        this.level = level;
        saveSettingsToPreferences();
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
        saveSettingsToPreferences();
    }

    public void setToFile(boolean toFile) {
        this.toFile = toFile;
        saveSettingsToPreferences();
    }

    public void setToLogcat(boolean toLogcat) {
        this.toLogcat = toLogcat;
        saveSettingsToPreferences();
    }

    public void setContext(WeakReference<Context> context) {
        this.context = context;
    }

    private void saveSettingsToPreferences(){
        SharedPreferences sp = context.get().getSharedPreferences(LOGGER_SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(LOGGER_SETTINGS_KEY, toJSON(this));
        // commit writes synchronously before returning.
        editor.commit();
    }

    private String getSettingsFromPreferences(Context context){
        SharedPreferences sp = context.getSharedPreferences(LOGGER_SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        // Returns null when nothing has been saved yet, which makes init keep the defaults.
        return sp.getString(LOGGER_SETTINGS_KEY, null);
    }

    private <T> T fromJSON(String json, Class<T> clazz){
        try{
            return new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create()
                    .fromJson(json, clazz);

        } catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }

        return null;
    }

    private <T> String toJSON(T object){
        try{
            return new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create()
                    .toJson(object);

        } catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }

        return null;
    }
}
