/*
 * Binds to the terminal's device service and hands out its device interfaces through a single
 * shared instance. bindDeviceService() only starts the binding; the connection callback later
 * stores the service interface, and a disconnect clears it. Until isBind() is true, every getter
 * throws NullPointerException because deviceService is null. Callers must therefore bind, wait for
 * isBind(), and then fetch devices.
 */
package com.torrovik.cardterminal.hal.t1;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torrovik.utils.logger.Logger;
import com.topwise.cloudpos.aidl.AidlDeviceService;
import com.topwise.cloudpos.aidl.buzzer.AidlBuzzer;
import com.topwise.cloudpos.aidl.iccard.AidlICCard;
import com.topwise.cloudpos.aidl.led.AidlLed;
import com.topwise.cloudpos.aidl.magcard.AidlMagCard;
import com.topwise.cloudpos.aidl.pinpad.AidlPinpad;
import com.topwise.cloudpos.aidl.printer.AidlPrinter;
import com.topwise.cloudpos.aidl.rfcard.AidlRFCard;
import com.topwise.cloudpos.aidl.serialport.AidlSerialport;
import com.topwise.cloudpos.aidl.system.AidlSystem;

/**
 * Binds the terminal's device service and hands out its devices. isBind() turns true once the
 * service is connected.
 */
public class DeviceServiceManager {

    private static final String TAG = DeviceServiceManager.class.getSimpleName();

    public static final String SERVICE_PACKAGE = "com.topwise.cloudpos";
    public static final String SERVICE_CLASS = "com.topwise.cloudpos.service.DeviceService";

    /**
     * Created eagerly when the class loads, so getInstance() needs no locking.
     */
    private static final DeviceServiceManager instance = new DeviceServiceManager();

    /**
     * Volatile because the connection callbacks write it while other threads read it through
     * isBind() and the getters.
     */
    private volatile AidlDeviceService deviceService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.instance().i(TAG, "Device service connected");
            deviceService = AidlDeviceService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.instance().i(TAG, "Device service disconnected");
            deviceService = null;
        }
    };

    public static DeviceServiceManager getInstance() {
        return instance;
    }

    public boolean bindDeviceService(Context context) {
        // Uses the service action together with an explicit package and class component.
        Intent intent = new Intent(AidlDeviceService.ACTION);
        intent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
        // Binding through the application context keeps the connection independent of the caller's
        // lifetime. A true result means only that the bind request was accepted, not that the
        // service is connected yet.
        return context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean isBind() {
        // Reflects only the current connection: it turns false again after onServiceDisconnected.
        return deviceService != null;
    }

    public AidlBuzzer getBuzzer() {
        return deviceService.getBuzzer();
    }

    public AidlMagCard getMagCardReader() {
        return deviceService.getMagCardReader();
    }

    public AidlICCard getICCardReader() {
        // The IC card reader comes from the service's insert card reader.
        return deviceService.getInsertCardReader();
    }

    public AidlRFCard getRfCardReader() {
        // The RF card reader comes from the service's RFID reader.
        return deviceService.getRFIDReader();
    }

    public AidlPrinter getPrintManager() {
        return deviceService.getPrinter();
    }

    public AidlPinpad getPinpadManager(int devId) {
        // devId is passed through unchanged to select which pin pad the service returns.
        return deviceService.getPinPad(devId);
    }

    public AidlLed getLed() {
        return deviceService.getLed();
    }

    public AidlSystem getSystemManager() {
        return deviceService.getSystemService();
    }

    public AidlSerialport getSerialPort(int port) {
        // port is passed through unchanged to select which serial port the service returns.
        return deviceService.getSerialPort(port);
    }
}
