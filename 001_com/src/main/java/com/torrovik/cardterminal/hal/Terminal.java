/*
 * Provides a terminal backed by a bound device service whose hardware handles arrive as AIDL
 * interfaces. init starts the binding, then a background thread spins until the service reports
 * bound, builds each wrapper from its handle, and stores the system-info handle. Only after that
 * does it set initialized and call initCallback.wasInit. Until the thread finishes, the device
 * getters return null and the info methods hit a null systemInfo. getInstance shares the
 * AbstractTerminal.ourInstance slot and, when it is empty, fills it with a T1Terminal.
 */
package com.torrovik.cardterminal.hal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.RemoteException;

import com.torrovik.cardterminal.hal.t1.DeviceServiceManager;
import com.torrovik.cardterminal.hal.t1.Serial;
import com.torrovik.cardterminal.hal.t1.T1Terminal;
import com.torrovik.common.BaseEncryptPreferences;
import com.torrovik.common.Preferences;
import com.topwise.cloudpos.aidl.buzzer.AidlBuzzer;
import com.topwise.cloudpos.aidl.iccard.AidlICCard;
import com.topwise.cloudpos.aidl.led.AidlLed;
import com.topwise.cloudpos.aidl.magcard.AidlMagCard;
import com.topwise.cloudpos.aidl.pinpad.AidlPinpad;
import com.topwise.cloudpos.aidl.printer.AidlPrinter;
import com.topwise.cloudpos.aidl.printer.PrintTemplate;
import com.topwise.cloudpos.aidl.rfcard.AidlRFCard;
import com.topwise.cloudpos.aidl.system.AidlSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Terminal extends AbstractTerminal implements TamperStatus {

    private com.torrovik.cardterminal.hal.t1.CryptoDevice cryptoDevice;
    private com.torrovik.cardterminal.hal.t1.CheckPrinter checkPrinter;
    private com.torrovik.cardterminal.hal.t1.CardReader cardReader;
    private com.torrovik.cardterminal.hal.t1.Buzzer buzzer;
    private com.torrovik.cardterminal.hal.t1.LED led;
    private Serial serial;
    private PinPadEmpty pinPad;
    private CustomerScreenEmpty customerScreen;
    private AidlSystem systemInfo;

    /**
     * Describes a callback that receives the whole set of built devices in a single call.
     */
    interface Waiter {
        void devicesWasInit(BasePinPad pinPad, BaseCryptoDevice cryptoDevice, BaseCardReader cardReader, BaseBuzzer buzzer, BaseLED led, BaseCustomerScreen customerScreen);
    }

    /**
     * Lock for the guarded re-check in getInstance.
     */
    private static final Object mutex = new Object();


    /**
     * Uses the same double-checked locking as the other terminals. The object created, however, is
     * a T1Terminal, not this class.
     */
    public static AbstractTerminal getInstance() {
        AbstractTerminal result = AbstractTerminal.ourInstance;
        if (result == null) {
            synchronized (mutex) {
                result = AbstractTerminal.ourInstance;
                if (result == null)
                    ourInstance = result = new T1Terminal();
            }
        }
        return result;
    }

    /**
     * If the binding cannot be started, the failure goes to wasNotInit and no devices are built.
     * initCallback is used without a null check on both paths, so it must be non-null.
     */
    @Override
    public void init(Context context, Preferences preferences, BaseEncryptPreferences encryptPreferences, InitCallback initCallback) {
        this.context = context;
        setPreferences(preferences);
        setEncryptPreferences(encryptPreferences);
        if (!DeviceServiceManager.getInstance().bindDeviceService(context)) {
            initCallback.wasNotInit(new Exception("DeviceService was not attached"));
            return;
        }

        // Construction runs off the calling thread, so init returns at once, and wasInit is called
        // from this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Busy-wait until the device service is bound
                while (!DeviceServiceManager.getInstance().isBind()) {

                }

                // 获取蜂鸣器对象
                AidlBuzzer mBuzzer = DeviceServiceManager.getInstance().getBuzzer();
                buzzer = new com.torrovik.cardterminal.hal.t1.Buzzer(mBuzzer);

                // 获取读卡器对象
                AidlMagCard magCardReader = DeviceServiceManager.getInstance().getMagCardReader();
                AidlICCard icCardReader = DeviceServiceManager.getInstance().getICCardReader();
                AidlRFCard ctlsCardReader = DeviceServiceManager.getInstance().getRfCardReader();
                cardReader = new com.torrovik.cardterminal.hal.t1.CardReader(magCardReader, icCardReader, ctlsCardReader);

                // 获取打印设备对象
                AidlPrinter mMainPrinter = DeviceServiceManager.getInstance().getPrintManager();
                // Loads cour.ttf from the app assets into PrintTemplate before the printer wrapper
                // is made. If the asset is missing, createFromAsset throws, the thread ends, and
                // initialized is never set.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "cour.ttf");
                PrintTemplate.getInstance().init(context, typeface);
                checkPrinter = new com.torrovik.cardterminal.hal.t1.CheckPrinter(mMainPrinter);

                // 获取密码键盘对象
                AidlPinpad mPinPad = DeviceServiceManager.getInstance().getPinpadManager(0);
                cryptoDevice = new com.torrovik.cardterminal.hal.t1.CryptoDevice(mPinPad, preferences, context);

                // 获取LED
                AidlLed mLed = DeviceServiceManager.getInstance().getLed();
                led = new com.torrovik.cardterminal.hal.t1.LED(mLed);

                // 获取Serial
                serial = new com.torrovik.cardterminal.hal.t1.Serial();

                // 获取系统信息
                systemInfo = DeviceServiceManager.getInstance().getSystemManager();

                pinPad = new PinPadEmpty();
                customerScreen = new CustomerScreenEmpty();

                // Set only after every field above has been assigned, so completion is not
                // reported while a device is still missing.
                initialized = true;
                initCallback.wasInit();
            }
        }).start();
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
        return checkPrinter;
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
    protected String getModelInternal() {
        // The model string is fixed rather than read from the device.
        return "T1_2";
    }

    /**
     * Returns an empty string on RemoteException. Before the init thread assigns systemInfo, this
     * call throws NullPointerException instead.
     */
    @Override
    protected String getSNInternal() {
        // 获取当前设备序列号
        String sn = "";
        try {
            sn = systemInfo.getSerialNo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return sn;
    }

    @Override
    protected BasePinPad getPinPadInternal() {
        return pinPad;
    }

    @Override
    protected BaseCustomerScreen getCustomerScreenInternal() {
        return customerScreen;
    }

    /**
     * Catches every Exception, not just RemoteException, so a null systemInfo before init finishes
     * also yields an empty string.
     */
    @Override
    public String getInfo() {
        try {
            return "Kernel version  : " + systemInfo.getAndroidKernelVersion() + "\n" +
                    "Hardware version: " + systemInfo.getHardWireVersion() + "\n" +
                    "SDK version     : " + systemInfo.getCurSdkVersion();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unlike getInfo, this catches only RemoteException and returns null on failure.
     */
    @Override
    public String getFirmware() {
        try {
            return systemInfo.getSecurityDriverVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null rather than a name, so callers must handle a missing vendor.
     */
    @Override
    public String getVendor() {
        return null;
    }

    @Override
    protected void setDateTimeInternal(Context context, String date, String time) {
        // Accepts only a six-character date and a six-character time, read as two-digit pairs:
        // year, month, day, hour, minute, second. Any other input is ignored silently. Year pairs
        // are offset by 2000, so only 2000 to 2099 can be set.
        if (date != null && time != null && date.length() == 6 &&  time.length() == 6) {
            int[] temp = new int[6];
            String dateTime = date + time;
            for (int i = 0; i < temp.length; i++) {
                String stmp = dateTime.substring(i * 2, i * 2 + 2);
                try {
                    // A non-numeric pair leaves its slot at 0, and the other fields are still
                    // applied. A 0 month becomes -1, which the default lenient Calendar rolls into
                    // December of the previous year.
                    temp[i] = Integer.parseInt(stmp);
                } catch (Exception e) {

                }
            }

            // set() leaves the current milliseconds in place, so the time sent carries the
            // sub-second part of the current clock.
            Calendar time1 = Calendar.getInstance();
            time1.set(2000 + temp[0],            //year
                    temp[1] - 1,          //month
                    temp[2],                //day of month
                    temp[3],                //hour
                    temp[4],              //minute
                    temp[5]);                //second
            // The result goes out as a broadcast with epoch milliseconds in the extra
            // "system_time"; nothing here waits for or checks a receiver.
            Intent intent = new Intent("com.sfexpress.setSystemTime");
            intent.putExtra("system_time", time1.getTimeInMillis());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Software update does nothing on this model.
     */
    @Override
    protected void updateSoftwareInternal(Context context, File file) {

    }

    @Override
    public String[] getPermissions() {
        List<String> PERMISSIONS_STORAGE = new ArrayList<>(Arrays.asList(
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CAMERA,
                Manifest.permission.NFC,
                Manifest.permission.READ_PHONE_STATE
        ));
        // FOREGROUND_SERVICE is a manifest permission only from API 28 (P), so it is added only on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PERMISSIONS_STORAGE.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        return PERMISSIONS_STORAGE.toArray(new String[]{});
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Returns null, so callers get no tamper text from this model.
     */
    @Override
    public String getTamperMessage() {
        return null;
    }
}
