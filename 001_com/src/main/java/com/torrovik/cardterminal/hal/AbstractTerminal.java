/*
 * Forms the base of a hardware terminal that hands out its device objects and device details. A
 * subclass registers itself in the static ourInstance and implements init. Each public device
 * getter delegates to its abstract Internal counterpart and throws UnsupportedOperationException
 * while initialized is false. The class also keeps preferences, install state, an optional camera
 * and two static lists of files exempt from encryption. The six-argument init stores those lists
 * before handing over to the subclass init.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.torrovik.cardterminal.hal.camera.BaseCamera;
import com.torrovik.cardterminal.hal.camera.Camera2;
import com.torrovik.cardterminal.hal.camera.CameraSettings;
import com.torrovik.cardterminal.hal.camera.UsbCamera;
import com.torrovik.common.BaseEncryptPreferences;
import com.torrovik.common.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * @noinspection unused, EmptyMethod
 */
public abstract class AbstractTerminal {

    /**
     * Uses the runtime subclass's canonical name, so each concrete terminal logs under its own
     * tag.
     */
    protected final String TAG = getClass().getCanonicalName();

    private Preferences preferences;

    private BaseEncryptPreferences baseEncryptPreferences;

    /**
     * Stays null until a subclass assigns it. getInstance throws until then, and again after
     * clearTerminal.
     */
    protected static AbstractTerminal ourInstance = null;
    private static NotEncryptFilesList noEncFle_app;
    private static NotEncryptFilesList noEncFle_t2p;

    /**
     * Nothing in this class sets it. While it is false, every guarded getter, setDateTime,
     * updateSoftware and format throw UnsupportedOperationException.
     */
    protected boolean initialized;

    public static AbstractTerminal getInstance() {
        if (null == AbstractTerminal.ourInstance) {
            throw new UnsupportedOperationException();
        } else {
            return AbstractTerminal.ourInstance;
        }
    }

    public static void clearTerminal() {
        ourInstance = null;
    }

    protected Context context;

    private InstallPackageState installState = InstallPackageState.INSTALL_NOT_STARTED;

    public abstract void init(Context context, Preferences pref, BaseEncryptPreferences encryptPref, InitCallback callback);

    /**
     * Actual value for the files provided for use only (these files at this location
     * will still be utilized without encryption)
     * @param context               context
     * @param pref                  preferences
     * @param encryptPref           encrypt preferences
     * @param noEncFle_app_param        not encrypt file list for app
     * @param noEncFle_t2p_param      not encrypt file list for tp2
     * @param callback              callback
     */
    public void init(Context context, Preferences pref, BaseEncryptPreferences encryptPref, NotEncryptFilesList noEncFle_app_param, NotEncryptFilesList noEncFle_t2p_param, InitCallback callback){
        // The lists are static, so every terminal shares them and they survive clearTerminal. They
        // are stored before the subclass init runs, so that init can already read them.
        AbstractTerminal.noEncFle_app = noEncFle_app_param;
        AbstractTerminal.noEncFle_t2p = noEncFle_t2p_param;
        init(context, pref, encryptPref, callback);
    }

    protected abstract BaseBuzzer getBuzzerInternal();

    protected abstract BaseLED getLEDInternal();

    protected abstract BaseCryptoDevice getCryptoDeviceInternal();

    protected abstract BaseCheckPrinter getPrinterInternal();

    protected abstract BaseCardReader getCardReaderInternal();

    protected abstract BaseSerial getSerialInternal();

    protected abstract String getModelInternal();

    protected abstract String getSNInternal();

    protected abstract BasePinPad getPinPadInternal();

    protected abstract BaseCustomerScreen getCustomerScreenInternal();

    private BaseCamera camera;

    public void initCamera(Context context, CameraSettings settings) {
        // Only USB and INTERNAL priorities create a camera. camera stays null until this runs, and
        // a priority matched by neither case keeps its previous value.
        switch ( settings.getPriority() ) {
            case USB:
                camera = new UsbCamera(context, settings);
                break;
            case INTERNAL:
                camera = new Camera2((CameraManager) context.getSystemService(Context.CAMERA_SERVICE), settings);
                break;
        }
    }

    public BaseCamera getCamera() {
        return camera;
    }


    public abstract String getInfo();
    public abstract String getFirmware();
    public abstract String getVendor();

    public abstract String[] getPermissions();

    /**
     * Each getter here delegates on every call without caching the result in this class.
     */
    public BaseBuzzer getBuzzer() { if (!initialized) throw new UnsupportedOperationException(); else return getBuzzerInternal(); }

    public BaseLED getLED() { if (!initialized) throw new UnsupportedOperationException(); else return getLEDInternal(); }

    public BaseCryptoDevice getCryptoDevice() { if (!initialized) throw new UnsupportedOperationException(); else return getCryptoDeviceInternal(); }

    public BaseCheckPrinter getPrinter() { if (!initialized) throw new UnsupportedOperationException(); else return getPrinterInternal(); }

    public BaseCardReader getCardReader() { if (!initialized) throw new UnsupportedOperationException(); else return getCardReaderInternal(); }

    public BaseSerial getSerial() { if (!initialized) throw new UnsupportedOperationException(); else return getSerialInternal(); }

    public String getModel() { if (!initialized) throw new UnsupportedOperationException(); else return getModelInternal(); }

    public String getSN() { if (!initialized) throw new UnsupportedOperationException(); else return getSNInternal(); }

    public BasePinPad getPinPad() { if (!initialized) throw new UnsupportedOperationException(); else return getPinPadInternal(); }

    public BaseCustomerScreen getCustomerScreen() { if (!initialized) throw new UnsupportedOperationException(); else return getCustomerScreenInternal(); }

    protected abstract void setDateTimeInternal(Context context, String date, String time);
    public void setDateTime(Context context, String date, String time){if(!initialized){
        throw  new UnsupportedOperationException();
    } else {
        setDateTimeInternal(context, date, time);
    }
    }

    protected abstract void updateSoftwareInternal(Context context, File fileApk);
    public void updateSoftware(Context context, File fileApk) {if (!initialized){
        throw  new UnsupportedOperationException();
    } else {
        updateSoftwareInternal(context, fileApk);
    }}

    public Uri getUriFromFileProvider(Context context, File file){
        // The authority is the package name plus ".fileprovider" and must match the provider
        // declared for the app. FileProvider rejects files outside that provider's configured
        // paths with IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
    }

    public boolean format(){
       // Goes through getCryptoDevice, so it throws UnsupportedOperationException before
       // initialization.
       return getCryptoDevice().format();
    }

    /**
     * Starts at INSTALL_NOT_STARTED and changes only through setInstallState. No initialization
     * check applies to either method.
     */
    public InstallPackageState getInstallState() {
        return this.installState;
    }

    public void setInstallState(InstallPackageState installState) {
        this.installState = installState;
    }

    public final Preferences getPreferences() {
        return preferences;
    }

    protected final void setPreferences(Preferences preferences){
        this.preferences = preferences;
    }

    public BaseEncryptPreferences getEncryptPreferences() {
        return baseEncryptPreferences;
    }

    public void setEncryptPreferences(BaseEncryptPreferences baseEncryptPreferences) {
        this.baseEncryptPreferences = baseEncryptPreferences;
    }

    abstract public Context getContext();

    /**
     * Actual value for the files provided for use only (these files at this location
     * will still be utilized without encryption)
     * @return  list Not Encrypted Files
     */
    public static NotEncryptFilesList getNoEncFle_app() {return noEncFle_app;}
    /**
     * Both list getters return null until the six-argument init has run.
     */
    public static NotEncryptFilesList getNoEncFle_t2p() {return noEncFle_t2p;}
    /**
     * Returns the absolute paths first, then each relative path resolved under the external
     * storage directory; for example, relative "logs/a.txt" becomes that directory plus
     * "/logs/a.txt". The argument must not be null, so the list getters above only feed this after
     * the six-argument init.
     */
    public static ArrayList<String> getNotEncryptFiles(NotEncryptFilesList noEncryptFilesList) {
        ArrayList<String> ret = null;
        File path = Environment.getExternalStorageDirectory();
        ret = new ArrayList<>(Arrays.asList(noEncryptFilesList.getAbsolutePathArray()));
       for (String fnme : noEncryptFilesList.getRelativePathArray()){
            File f = new File(path, fnme);
            ret.add(f.getAbsolutePath());
        }
        return ret;
    }

    public static class NotEncryptFilesList {
        /**
         * Both arrays default to empty, so an unconfigured list yields an empty result from
         * getNotEncryptFiles. The setters keep the caller's array itself, so later changes to it
         * show through.
         */
        private String[] relativePathArray = new String[0];
        private String[] absolutePathArray = new String[0];

        public String[] getRelativePathArray() {
            return relativePathArray;
        }
        public void setRelativePathArray(String[] relativePathArray){
            this.relativePathArray = relativePathArray;
        }

        public String[] getAbsolutePathArray() {
            return absolutePathArray;
        }
        public void setAbsolutePathArray(String[] absolutePathArray){
            this.absolutePathArray = absolutePathArray;
        }

    }
}
