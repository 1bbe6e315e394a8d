/*
 * Adapts one card-terminal model to the shared terminal abstraction as a lazily created singleton.
 * On init it starts the vendor service manager, builds the printer and serial port, then
 * asynchronously picks either an external PIN pad's peripherals or the built-in ones and stores
 * them in fields that the get...Internal methods return. Device facts such as model, serial
 * number, vendor, version and tamper strings are read on demand, and failures become fallback
 * strings. Clock setting and app updates are sent as a broadcast and a service intent for system
 * components to handle, and install results are mapped back to InstallPackageState through a
 * receiver registered on first use.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.BaseCustomerScreen;
import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.cardterminal.hal.BasePinPad;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.CustomerScreenEmpty;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.InstallPackageState;
import com.torrovik.cardterminal.hal.PinPadEmpty;
import com.torrovik.cardterminal.hal.TamperStatus;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.BaseEncryptPreferences;
import com.torrovik.common.Preferences;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.basewin.services.DeviceInfoBinder;
import com.basewin.services.ServiceManager;
import com.p30.CustomerScreen;
import com.p30.PinPadP30;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.sdk.common.Translator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Also serves as the TamperStatus source, answering with the accessory manager's tamper string.
 */
public class P2000LTerminal extends AbstractTerminal implements TamperStatus {

    /**
     * Monitor for the second check in getInstance, so only one thread can construct the singleton.
     */
    private static final Object lock = new Object();

    private BaseCryptoDevice cryptoDevice;
    private CheckPrinter printer;
    private BaseCardReader cardReader;
    private BaseBuzzer buzzer;
    private BaseLED led;
    private Serial serial;
    private BasePinPad pinPad;
    private BaseCustomerScreen customerScreen;

    /** Install APP start */
    private InstallAppHideReceiver installAppHideReceiver = null;
    /**
     * Translates the installer's integer result codes into InstallPackageState; a code not listed
     * here, such as -105, leaves the install state unchanged because the receiver callback only
     * sets a state for known keys.
     */
    private final HashMap<Integer, InstallPackageState> mapSDKInstallState = new HashMap<Integer, InstallPackageState>() {{
        put(0, InstallPackageState.SUCCESS);
        put(-100, InstallPackageState.FAILED);
        put(-101, InstallPackageState.FAILED_INVALID_APK);
        put(-102, InstallPackageState.FAILED_PERMISSION_FAILED);
        put(-103, InstallPackageState.FAILED_NO_SPACE);
        put(-104, InstallPackageState.FAILED_SIGNATURE_FAILED);
        put(-107, InstallPackageState.FAILED_VERSION_DOWNGRADE);
    }};
    /** Install APP end */

    public static AbstractTerminal getInstance(){
        // Copies the shared instance into a local once, then re-reads it under the lock; two
        // threads racing on first use can both see null outside, but only the first inside the
        // lock constructs, and the second returns that same object.
        AbstractTerminal localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (lock){
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new P2000LTerminal();
                }
            }
        }
        return localInstance;
    }

    @Override
    protected BaseBuzzer getBuzzerInternal() {
        return buzzer;
    }

    @Override
    protected BaseLED getLEDInternal() {
        return led;
    }

    @Override
    protected BaseCryptoDevice getCryptoDeviceInternal() {
        return cryptoDevice;
    }

    @Override
    protected BaseCheckPrinter getPrinterInternal() {
        return printer;
    }

    @Override
    protected BaseCardReader getCardReaderInternal() {
        return cardReader;
    }

    @Override
    protected BaseSerial getSerialInternal() {
        return serial;
    }

    @Override
    protected BasePinPad getPinPadInternal() {
        return pinPad;
    }

    @Override
    protected BaseCustomerScreen getCustomerScreenInternal() {
        return customerScreen;
    }

    @Override
    protected String getModelInternal() {
        try {
            // Spaces in the reported device type become underscores, so a type of "A B" is
            // returned as "A_B"; any service failure is logged and yields an empty string.
            return ServiceManager.getInstence().getDeviceinfo().getDeviceType().replace(' ', '_');
        } catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            return "";
        }
    }

    @Override
    protected String getSNInternal() {
        try {
            return ServiceManager.getInstence().getDeviceinfo().getSN();
        } catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            return "";
        }
    }

    @Override
    public String getInfo() {
        try {
            DeviceInfoBinder deviceInfoBinder = ServiceManager.getInstence().getDeviceinfo();
            // Builds a six-line report from accessory-manager version strings selected by index
            // plus the service manager's system and SDK versions; a failure anywhere, including
            // the tamper lookup, discards the whole report and returns an empty string without
            // logging.
            return "Kernel version  : " + PosAccessoryManager.getDefault().getVersion(9)
                    + "\nHardware version: " + PosAccessoryManager.getDefault().getVersion(4)
                    + "\nBaseband version: " + PosAccessoryManager.getDefault().getVersion(2)
                    + "\nTamper status   : " + getTamperMessage()
                    + "\nSoftware version: " + deviceInfoBinder.getSystemVersion()
                    + "\nSDK version     : " + deviceInfoBinder.getSDKVersion();
        } catch (Exception ignored){
            return "";
        }
    }

    @Override
    public String getFirmware() {
        // Reads the same accessory version index that getInfo labels as the hardware version.
        return PosAccessoryManager.getDefault().getVersion(4);
    }

    @Override
    public String getVendor() {
        try {
            return ServiceManager.getInstence().getDeviceinfo().getVName();
        } catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            return "no vendor";
        }
    }

    @Override
    protected void setDateTimeInternal(Context context, String date, String time){
        // Both strings must be exactly six characters or the call does nothing; they are joined
        // into twelve characters and split into six two-digit fields: year within 2000, month,
        // day, hour, minute, second.
        if(date != null && time != null && date.length() == 6 && time.length() == 6) {
            int[] dateTimeBytes = new int[6];
            String dateTimeStr = date + time;
            for (int i = 0; i < dateTimeBytes.length; i++) {
                String sByte = dateTimeStr.substring(i * 2, i * 2 + 2);
                try {
                    // A pair that is not a number leaves its field at 0.
                    dateTimeBytes[i] = Integer.parseInt(sByte);
                } catch (Exception ignored) {
                }
            }

            Calendar calendar = Calendar.getInstance();
            // Month is converted to Calendar's zero-based form; for example date "240315" and time
            // "134501" give 24, 03, 15, 13, 45, 01, so the calendar becomes 2024, month index 2
            // (March), day 15, 13:45:01, with milliseconds kept from the current time.
            calendar.set(2000 + dateTimeBytes[0], dateTimeBytes[1] - 1,
                    dateTimeBytes[2], dateTimeBytes[3], dateTimeBytes[4], dateTimeBytes[5]);

            Intent intent = new Intent("com.sfexpress.setSystemTime");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // also deliver to receivers in background apps
                intent.addFlags(16777216);
            }
            // The new time travels as epoch milliseconds in the broadcast; the clock change itself
            // is left to whichever component receives this action.
            intent.putExtra("system_time", calendar.getTimeInMillis());
            context.sendBroadcast(intent);
        }
    }

    @Override
    protected void updateSoftwareInternal(Context context, File apkFile) {
        if (apkFile != null && apkFile.exists()) {
            // The result receiver is created and registered only on the first update, using that
            // call's context; later updates reuse it.
            if (installAppHideReceiver == null) {
                installAppHideReceiver = new InstallAppHideReceiver(context, respCode -> {
                    // Install state is set only for mapped codes; the switch below only logs and
                    // covers the same codes.
                    if (mapSDKInstallState.containsKey(respCode))
                        setInstallState(mapSDKInstallState.get(respCode));
                    switch (respCode) {
                        case 0:
                            Logger.instance().d(TAG, "installing app success!");
                            break;
                        case -100:
                            Logger.instance().d(TAG, "install app falied:Default failed");
                            break;
                        case -101:
                            Logger.instance().d(TAG, "install app falied:Illegal APK type");
                            break;
                        case -102:
                            Logger.instance().d(TAG, "install app falied:Insufficient installation rights");
                            break;
                        case -103:
                            Logger.instance().d(TAG, "install app falied:Insufficient space");
                            break;
                        case -104:
                            Logger.instance().d(TAG, "install app falied:Signature faided");
                            break;
                        case -107:
                            Logger.instance().d(TAG, "install app falied:A higher version of the same name is already installed");
                            break;
                        default:
                            break;
                    }
                });
                // Listens for the broadcast that carries the hidden installer's result code.
                IntentFilter filter = new IntentFilter("android.intent.action.INSTALL_APP_HIDE");
                context.registerReceiver(installAppHideReceiver, filter);
            }
            try {
                Intent intent = new Intent("android.intent.action.VIEW.HIDE");
                File tempFile = apkFile;
                // The APK is moved to the root of external storage before being handed over; if
                // the move yields null or a missing file, no install is started and no result
                // arrives.
                tempFile = FilesUtils.moveFile(apkFile, Environment.getExternalStorageDirectory());
                if (tempFile != null && tempFile.exists()) {
                    Uri uri = Uri.fromFile(tempFile);
                    intent.putExtra("displayWaitName", "TorroVik.POS"); //name for display
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The install request goes to a service with read and write URI grants and a
                    // display-name extra; failures here are only printed, and the outcome arrives
                    // later through the receiver.
                    context.startService(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void init(Context context, Preferences preferences, BaseEncryptPreferences baseEncryptPreferences, InitCallback initCallback) {
        try {
            this.context = context;
            setPreferences(preferences);
            setEncryptPreferences(baseEncryptPreferences);

            // The service manager is initialized first because the printer, crypto device, beeper
            // and LED are all obtained from it.
            ServiceManager.getInstence().init(context);

            printer = new CheckPrinter(ServiceManager.getInstence().getPrinter());

            Logger.instance().i(TAG, "Load printer: " + (printer == null ? "Failed" : "Success"));

            serial = new Serial();

            Logger.instance().i(TAG, "Load serial: " + (serial == null ? "Failed" : "Success"));

            // Device selection completes in a callback: the remaining device fields, initialized
            // and wasInit are set only when it runs, so until then those getters return null; an
            // exception thrown synchronously before or during selection ends in wasNotInit
            // instead.
            createCryptoDevice(context, (pinPad, cryptoDevice, cardReader,
                                         buzzer, led, customerScreen) -> {
                this.pinPad = pinPad;
                Logger.instance().i(TAG, "Load pinPad " + (this.pinPad == null ? "Failed": "Success"));

                this.cryptoDevice = cryptoDevice;
                Logger.instance().i(TAG, "Load cryptoDevice " + (this.cryptoDevice == null ? "Failed": "Success"));

                this.cardReader = cardReader;
                Logger.instance().i(TAG, "Load cardReader: " + (this.cardReader == null ? "Failed" : "Success"));

                this.buzzer = buzzer;
                Logger.instance().i(TAG, "Load buzzer: " + (this.buzzer == null ? "Failed" : "Success"));

                this.led = led;
                Logger.instance().i(TAG, "Load led: " + (this.led == null ? "Failed" : "Success"));

                this.customerScreen = customerScreen;
                Logger.instance().i(TAG, "Load customerScreen " + (this.customerScreen == null ? "Failed": "Success"));

                if(this.customerScreen != null){
                    // Only the external screen type gets a translated default waiting text; any
                    // non-null screen, including the empty one, is then asked to show its welcome
                    // string.
                    if(this.customerScreen instanceof CustomerScreen){
                        ((CustomerScreen) this.customerScreen).setDefaultDispalyText(Translator.getInstance().get("PLEASE_WAIT"));
                    }
                    this.customerScreen.displayWelcomeStr();
                }
                initialized = true;
                initCallback.wasInit();
            });
        }catch (Exception e){
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            initCallback.wasNotInit(e);
        }
    }

    @Override
    public String[] getPermissions() {
        List<String> permissions = new ArrayList<>(Arrays.asList(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,

                Manifest.permission.READ_PHONE_STATE,

                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,

                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,

                "com.pos.permission.SECURITY",
                "com.pos.permission.ACCESSORY_DATETIME",
                "com.pos.permission.ACCESSORY_LED",
                "com.pos.permission.ACCESSORY_BEEP",
                "com.pos.permission.CARD_READER_ICC",
                "com.pos.permission.CARD_READER_PICC",
                "com.pos.permission.CARD_READER_MAG",
                "com.pos.permission.COMMUNICATION",
                "com.pos.permission.PRINTER",
                "com.pos.permission.ACCESSORY_RFREGISTER",
                "com.pos.permission.ACCESSORY_SCANNER_LED",
                "com.pos.permission.EMVCORE"
        }));
        // The foreground service permission is only requested from Android 9 on, where starting a
        // foreground service requires it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissions.add("android.permission.FOREGROUND_SERVICE");
        }
        return permissions.toArray(new String[0]);
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    private void createCryptoDevice(Context context, Waiter waiter) throws Exception {
        // The internal crypto device is built first from the service manager's pinpad, because the
        // external pinpad wraps it and the fallback path reuses it.
        BaseCryptoDevice cryptoDevice = new CryptoDevice(ServiceManager.getInstence().getPinpad(),
                getPreferences(), context);
        try{
            PinPadP30 pinPad = new PinPadP30(cryptoDevice, getPreferences(), context);

            // Opening is asynchronous; each result leads to one devicesWasInit call, with external
            // components only when the open succeeded and the pad reports connected, built-in ones
            // otherwise.
            pinPad.open(result -> {
                if(result && pinPad.isConnected()){
                    Logger.instance().i(TAG, "External pinpad is selected");
                    waiter.devicesWasInit(pinPad, pinPad.getCryptoDevice(), pinPad.getCardReader(),
                            pinPad.getBuzzer(), pinPad.getLed(), pinPad.getCustomerScreen());
                }else{
                    Logger.instance().i(TAG, "Internal pinpad is selected");
                    waiter.devicesWasInit(new PinPadEmpty(), cryptoDevice, new CardReader(),
                            new Buzzer(ServiceManager.getInstence().getBeeper()),
                            new LED(ServiceManager.getInstence().getLed()),
                            new CustomerScreenEmpty());
                }
            });
        }catch (CryptoDeviceException e){
            // The external pinpad could not be opened: init still completes with the internal
            // crypto device and the built-in peripherals.
            Logger.instance().e(TAG, "Can't opened internal pinpad");
            waiter.devicesWasInit(new PinPadEmpty(), cryptoDevice, new CardReader(),
                    new Buzzer(ServiceManager.getInstence().getBeeper()),
                    new LED(ServiceManager.getInstence().getLed()),
                    new CustomerScreenEmpty());
        }
    }

    /**
     * Runs chmod 777 on the path as a separate process and blocks until it exits; returns true
     * only for exit status 0, false on an I/O or interrupt failure.
     */
    private boolean chmodePermission(String fileAbsolutePath) {
        try {
            String command = "chmod 777 " + fileAbsolutePath;
            Runtime runtime = Runtime.getRuntime();
            Process proc = runtime.exec(command);
            int retValue = proc.waitFor();
            return retValue == 0;
        } catch (IOException | InterruptedException e) {
            Logger.instance().e(TAG, "chmod is fail");
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String getTamperMessage() {
        // The tamper status is an accessory-manager version string read by index, also shown in
        // getInfo.
        return PosAccessoryManager.getDefault().getVersion(1);
    }

    /**
     * Receives the six peripherals chosen by createCryptoDevice, either from the external pinpad
     * or the built-in set.
     */
    interface Waiter{
        void devicesWasInit(BasePinPad pinPad, BaseCryptoDevice cryptoDevice, BaseCardReader cardReader,
                            BaseBuzzer buzzer, BaseLED led, BaseCustomerScreen customerScreen);
    }
}
