// Stand-in: the Topwise device service binder (hands out the stand-in devices of a T1 terminal).
package com.topwise.cloudpos.aidl;

import android.os.Binder;
import android.os.IBinder;

import com.topwise.cloudpos.aidl.buzzer.AidlBuzzer;
import com.topwise.cloudpos.aidl.iccard.AidlICCard;
import com.topwise.cloudpos.aidl.led.AidlLed;
import com.topwise.cloudpos.aidl.magcard.AidlMagCard;
import com.topwise.cloudpos.aidl.pinpad.AidlPinpad;
import com.topwise.cloudpos.aidl.printer.AidlPrinter;
import com.topwise.cloudpos.aidl.rfcard.AidlRFCard;
import com.topwise.cloudpos.aidl.serialport.AidlSerialport;
import com.topwise.cloudpos.aidl.system.AidlSystem;

public class AidlDeviceService extends Binder {

    public static final String ACTION = "topwise_cloudpos_device_service";

    public static class Stub {
        public static AidlDeviceService asInterface(IBinder binder) {
            // A generated asInterface would wrap any other binder in a proxy, but here every
            // binder except an AidlDeviceService gives null.
            return binder instanceof AidlDeviceService ? (AidlDeviceService) binder : null;
        }
    }

    public AidlBuzzer getBuzzer() { return new AidlBuzzer(); }
    public AidlMagCard getMagCardReader() { return new AidlMagCard(); }
    public AidlICCard getInsertCardReader() { return new AidlICCard(); }
    public AidlRFCard getRFIDReader() { return new AidlRFCard(); }
    public AidlPrinter getPrinter() { return new AidlPrinter(); }
    public AidlPinpad getPinPad(int devid) { return new AidlPinpad(); }
    public AidlLed getLed() { return new AidlLed(); }
    public AidlSystem getSystemService() { return new AidlSystem(); }
    public AidlSerialport getSerialPort(int port) { return new AidlSerialport(port); }
}
