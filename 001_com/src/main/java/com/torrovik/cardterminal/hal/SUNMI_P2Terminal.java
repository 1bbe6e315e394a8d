/*
 * Provides the terminal for this model: a lazily created singleton that builds its hardware
 * wrappers from two asynchronous service bindings. init stores the context and preferences,
 * creates empty pin pad and customer-screen placeholders, and starts both bindings. The pay SDK
 * connection fills the crypto device, card reader, buzzer, LED and system-info handle, and the
 * printer connection fills the printer. Two atomic flags record which bindings are live. Whichever
 * callback completes the pair sets initialized and calls initCallback.wasInit, and either
 * disconnect clears its flag and initialized. System information comes from BasicOptV2 system
 * parameters and falls back to an empty string.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import com.torrovik.common.BaseEncryptPreferences;
import com.torrovik.common.Preferences;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import sunmi.paylib.SunmiPayKernel;

public class SUNMI_P2Terminal extends AbstractTerminal implements TamperStatus {

    private static final String TAG = SUNMI_P2Terminal.class.getCanonicalName();

    private LED led;
    private CryptoDevice cryptoDevice;
    private CheckPrinter printer;
    private CardReader cardReader;
    private Buzzer buzzer;
    private PinPadEmpty pinPad;
    private CustomerScreenEmpty customerScreen;
    /**
     * The printer callbacks set and clear this flag, and the SDK callbacks read it; initialized
     * becomes true only when both flags are true.
     */
    private AtomicBoolean isBindPrintService = new AtomicBoolean(false);
    private AtomicBoolean isBindSDKService = new AtomicBoolean(false);
    private BasicOptV2 basicOptV2;
    private Context context;

    /**
     * Lock for the second, guarded check in getInstance.
     */
    private static final Object mutex = new Object();

    /**
     * Uses double-checked locking. The unlocked read skips the lock once the shared
     * AbstractTerminal.ourInstance is filled, and the re-read under mutex stops two threads from
     * both constructing. Whatever instance already occupies that shared slot is returned, even if
     * another class created it.
     */
    public static AbstractTerminal getInstance() {
        AbstractTerminal result = AbstractTerminal.ourInstance;
        if (result == null) {
            synchronized (mutex) {
                result = AbstractTerminal.ourInstance;
                if (result == null)
                    ourInstance = result = new SUNMI_P2Terminal();
            }
        }
        return result;
    }

    /**
     * init returns before either service connects. Until the callbacks run, the SDK-backed getters
     * and the printer getter return null.
     */
    @Override
    public void init(Context context, Preferences preferences, BaseEncryptPreferences encryptPreferences, InitCallback initCallback) {
        this.context = context;
        setPreferences(preferences);
        setEncryptPreferences(encryptPreferences);
        pinPad = new PinPadEmpty();
        customerScreen = new CustomerScreenEmpty();
        bindPaySDKService(context, preferences, initCallback);
        bindPrintService(context, initCallback);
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

    /**
     * This model exposes no serial port, so callers always get null.
     */
    @Override
    protected BaseSerial getSerialInternal() {
        return null;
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
     * An empty string comes back both before the pay SDK connects, while basicOptV2 is still null,
     * and on a remote failure. Callers cannot tell these cases from an empty model name.
     */
    @Override
    protected String getModelInternal() {
        if (basicOptV2 != null) {
            try {
                return basicOptV2.getSysParam("DeviceModel");
            } catch (RemoteException e) {
                return "";
            }
        }
        return "";
    }

    @Override
    protected String getSNInternal() {
        if (basicOptV2 != null) {
            try {
                return basicOptV2.getSysParam("SN");
            } catch (RemoteException e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Builds five labelled lines from system parameters. A RemoteException on any one of them
     * discards the whole text and returns an empty string.
     */
    @Override
    public String getInfo() {
        if (basicOptV2 != null) {
            try {
                return "Boot version    : " + basicOptV2.getSysParam("BootVersion") + "\n" +
                       "Hardware version: " + basicOptV2.getSysParam("HardwareVersion") + "\n" +
                       "Baseband version: " + basicOptV2.getSysParam("BASE_VER") + "\n" +
                       "Term status     : " + basicOptV2.getSysParam("TermStatus") + "\n" +
                       "Software version: " + basicOptV2.getSysParam("SMVersion");
            } catch (RemoteException e) {
                return "";
            }
        }
        return "";
    }

    @Override
    public String getFirmware() {
        if (basicOptV2 != null) {
            try {
                return basicOptV2.getSysParam("FirmwareVersion");
            } catch (RemoteException e) {
                return "";
            }
        }
        return "";
    }

    @Override
    public String getVendor() {
        return "SUNMI";
    }

    /**
     * Setting the date and time does nothing on this model.
     */
    @Override
    protected void setDateTimeInternal(Context context, String date, String time) {

    }

    /**
     * Moves the package to external storage and asks the system to open it as an APK through a
     * file-provider content URI. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a
     * non-Activity context, and the read grant lets the receiving app open the URI. A null or
     * missing file does nothing, and an IOException is only logged.
     */
    @Override
    protected void updateSoftwareInternal(Context context, File _file) {
        if (_file != null && _file.exists()) {
            try {
                File destFile;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                destFile = FilesUtils.moveFile(_file, Environment.getExternalStorageDirectory());
                if (destFile.exists()) {
                    intent.setDataAndType(AbstractTerminal.getInstance().getUriFromFileProvider(context, destFile), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                }
            } catch (IOException e) {
                Log.i(TAG, "IOException = " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Returns no runtime permissions for this model.
     */
    @Override
    public String[] getPermissions() {
        return new String[]{};
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Always returns the fixed marker "-"; no tamper state is queried.
     */
    @Override
    public String getTamperMessage() {
        return "-";
    }

    /**
     * Private, so instances come only through getInstance.
     */
    private SUNMI_P2Terminal() {
    }

    /**
     * If all four SDK option handles already exist, the devices are built at once and completion
     * may be reported here. initPaySDK is called in both cases, so the connect and disconnect
     * callbacks are registered either way.
     */
    public void bindPaySDKService(final Context context, final Preferences preferences, final InitCallback initCallback) {
        final SunmiPayKernel payKernel = SunmiPayKernel.getInstance();
        if (payKernel.mSecurityOptV2 != null && payKernel.mPinPadOptV2 != null&& payKernel.mBasicOptV2 !=null && payKernel.mReadCardOptV2 !=null) {
            Logger.instance().i(TAG, "Already connected service");
            setDevices(context, preferences, payKernel);
            isBindSDKService.set(true);
            // Completion waits for both bindings; the printer callback performs the mirror check.
            if(isBindPrintService.get()){
                initialized = true;
                if (initCallback != null) {
                    initCallback.wasInit();
                }
            }
        } else {
            Logger.instance().i(TAG, "Need connect to service");
        }

        payKernel.initPaySDK(context, new SunmiPayKernel.ConnectCallback() {

            @Override
            public void onConnectPaySDK() {
                Logger.instance().i(TAG, "onConnectPaySDK...");
                setDevices(context, preferences, payKernel);
                isBindSDKService.set(true);
                if(isBindPrintService.get()){
                    initialized = true;
                    if (initCallback != null) {
                        initCallback.wasInit();
                    }
                }
            }

            // Losing the SDK clears initialized but keeps the device objects from the last
            // connection.
            @Override
            public void onDisconnectPaySDK() {
                Logger.instance().e(TAG, "onDisconnectPaySDK...");
                isBindSDKService.set(false);
                initialized = false;
            }
        });
    }

    /**
     * If bindService throws, the failure is only logged. isBindPrintService then stays false, so
     * initialized is not set and initCallback is not called on this path.
     */
    private void bindPrintService(final Context context, final InitCallback initCallback) {
        try {
            InnerPrinterManager.getInstance().bindService(context,
                    new InnerPrinterCallback() {
                        @Override
                        protected void onConnected(SunmiPrinterService service) {
                            Logger.instance().i(TAG, "onConnectedPrintService...");
                            // The printer is created only here, so getPrinterInternal returns null
                            // until the printer service connects.
                            printer = new CheckPrinter(context, service);
                            isBindPrintService.set(true);
                            if(isBindSDKService.get()){
                                initialized = true;
                                if (initCallback != null) {
                                    initCallback.wasInit();
                                }
                            }
                        }

                        @Override
                        protected void onDisconnected() {
                            Logger.instance().i(TAG, "onDisconnectedPrintService...");
                            isBindPrintService.set(false);
                            initialized = false;
                        }
                    });
        } catch (InnerPrinterException e) {
            Log.i(TAG,"InnerPrinterException = " + Log.getStackTraceString(e));
        }
    }

    /**
     * Recreates every SDK-backed wrapper from the kernel's current handles. Each connect therefore
     * replaces the objects built on an earlier connection.
     */
    private void setDevices(Context context, Preferences preferences, SunmiPayKernel payKernel) {
        cryptoDevice = new CryptoDevice(preferences, context, payKernel.mSecurityOptV2, payKernel.mPinPadOptV2);
        basicOptV2 = payKernel.mBasicOptV2;
        cardReader = new CardReader(payKernel.mReadCardOptV2);
        buzzer = new Buzzer(payKernel.mBasicOptV2);
        led = new LED(payKernel.mBasicOptV2);
    }
}
