/*
 * Connects the application to the terminal's vendor device service and exposes its buzzer, card
 * readers, printer, pinpad crypto, LED and system information through the AbstractTerminal
 * getters. getInstance hands out one shared object, and init binds the service and starts a
 * background thread. That thread waits for the binding, wraps each AIDL interface in a local
 * component, and only then sets initialized and calls wasInit. Until that callback the component
 * fields are null, so the getters return null if called earlier. The pin pad and customer screen
 * come from PinPadEmpty and CustomerScreenEmpty, not from the device service.
 */
package com.torrovik.cardterminal.hal.t1;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.RemoteException;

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
import com.torrovik.cardterminal.hal.PinPadEmpty;
import com.torrovik.cardterminal.hal.TamperStatus;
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

public class T1Terminal extends AbstractTerminal implements TamperStatus {
    private static final Object mutex = new Object();

    private LED led;
    private CryptoDevice cryptoDevice;
    private CardReader cardReader;
    private CheckPrinter checkPrinter;
    private Buzzer buzzer;
    private Serial serial;
    private PinPadEmpty pinPad;
    private CustomerScreenEmpty customerScreen;

    private AidlSystem systemInfo;

    /**
     * ourInstance is read without the lock first, then read again under mutex, so a caller that
     * waited on the lock reuses the object the first caller built instead of creating a second
     * one.
     */
    public static AbstractTerminal getInstance() {
        AbstractTerminal result = ourInstance;
        if (result == null) {
            synchronized (mutex) {
                result = ourInstance;
                if (result == null) {
                    ourInstance = result = new T1Terminal();
                }
            }
        }
        return result;
    }

    /**
     * Context and preferences are stored before binding, so they are set even when binding fails.
     * If bindDeviceService returns false, wasNotInit is reported and no thread starts, so wasInit
     * is never called in that case.
     */
    @Override
    public void init(final Context context,
                     final Preferences preferences,
                     final BaseEncryptPreferences baseEncryptPreferences,
                     final InitCallback initCallback) {
        this.context = context;
        setPreferences(preferences);
        setEncryptPreferences(baseEncryptPreferences);

        if (!DeviceServiceManager.getInstance().bindDeviceService(context)) {
            initCallback.wasNotInit(new Exception("DeviceService was not attached"));
            return;
        }

        // Wait for the device to bind and create the components in a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Prevent the thread from running before the device binds.
                while (!DeviceServiceManager.getInstance().isBind()) {}

                // ---------- Buzzer  Public ----------
                AidlBuzzer iBeeper = DeviceServiceManager.getInstance().getBuzzer();
                buzzer = new Buzzer(iBeeper);

                // ---------- CardReader Public ----------
                AidlMagCard magCard = DeviceServiceManager.getInstance().getMagCardReader();
                AidlICCard icCard = DeviceServiceManager.getInstance().getICCardReader();
                AidlRFCard ctlsCard = DeviceServiceManager.getInstance().getRfCardReader();
                cardReader = new CardReader(magCard, icCard, ctlsCard);

                // ---------- CheckPrinter Public ----------
                AidlPrinter iPrinter = DeviceServiceManager.getInstance().getPrintManager();
                // The typeface is loaded from the cour.ttf asset and given to PrintTemplate before
                // the CheckPrinter is created, so the template is ready before anything can print.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "cour.ttf");
                PrintTemplate.getInstance().init(context, typeface);
                checkPrinter = new CheckPrinter(iPrinter);

                // ---------- Cryptography Public ----------
                AidlPinpad pinpad = DeviceServiceManager.getInstance().getPinpadManager(0);
                // Pinpad index 0 is requested from the service, and CryptoDevice also gets the
                // preferences and context passed to init.
                cryptoDevice = new CryptoDevice(pinpad, preferences, context);

                // ---------- LED  Public ----------
                AidlLed iLed = DeviceServiceManager.getInstance().getLed();
                led = new LED(iLed);

                // ---------- Serial  Public ----------
                serial = new Serial();

                // ---------- SystemInfo  Public ----------
                systemInfo = DeviceServiceManager.getInstance().getSystemManager();

                // ---------- Empties ----------
                pinPad = new PinPadEmpty();
                customerScreen = new CustomerScreenEmpty();

                // initialized is set only after every field above has been assigned. wasInit then
                // runs on this worker thread, not on the thread that called init.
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
        return "T1_2";
    }

    /**
     * A RemoteException from the service gives an empty serial number instead of an exception.
     */
    @Override
    protected String getSNInternal() {
        try {
            return systemInfo.getSerialNo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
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
     * Catching Exception also covers a systemInfo that is still null before initialization
     * finishes, so callers get an empty string rather than an exception.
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
     * Unlike getSNInternal, a RemoteException here gives null, not an empty string.
     */
    @Override
    public String getFirmware() {
        try {
            return systemInfo.getSecurityDriverVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getVendor() {
        return null;
    }

    /**
     * Expects date as six digits (year, month, day) and time as six digits (hour, minute, second).
     * A null or any other length leaves the clock unchanged. The twelve joined characters are cut
     * into six two-digit pairs, and pair i covers characters 2i and 2i+1.
     */
    @Override
    protected void setDateTimeInternal(Context context, String date, String time) {
        if (date != null && time != null && date.length() == 6 && time.length() == 6) {
            final int[] dateTimeBytes = new int[6];
            final String dateTimeStr = date + time;
            for (int i = 0; i < dateTimeBytes.length; i++) {
                final String sByte = dateTimeStr.substring(i * 2, (i * 2) + 2);
                try {
                    // A pair that is not a number leaves its slot at 0.
                    dateTimeBytes[i] = Integer.parseInt(sByte);
                } catch (final Exception ex) {
                }
            }
            final Calendar calendar = Calendar.getInstance();
            // The first pair counts years from 2000, and the month pair is shifted to Calendar's
            // zero-based months, so pairs 05 and 07 give year 2005 and month index 6. Milliseconds
            // are not set, so they keep the value from the current time.
            calendar.set(2000 + dateTimeBytes[0], dateTimeBytes[1] - 1, dateTimeBytes[2], dateTimeBytes[3], dateTimeBytes[4], dateTimeBytes[5]);
            // The clock is not set directly: the epoch milliseconds are broadcast under the
            // system_time extra for a receiver outside this class.
            Intent intent = new Intent("com.sfexpress.setSystemTime");
            intent.putExtra("system_time",calendar.getTimeInMillis());
            context.sendBroadcast(intent);
        }
    }

    @Override
    protected void updateSoftwareInternal(Context context, File apkFile) {
    }

    /**
     * The list is copied into an ArrayList because Arrays.asList is fixed-size and the API check
     * below may add to it.
     */
    @Override
    public String[] getPermissions() {
        List<String> permissions = new ArrayList<>(Arrays.asList(
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CAMERA,
                Manifest.permission.NFC,
                Manifest.permission.READ_PHONE_STATE));
        // FOREGROUND_SERVICE exists only from Android 9 (API 28), so it is requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        return permissions.toArray(new String[0]);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getTamperMessage() {
        return null;
    }
}
