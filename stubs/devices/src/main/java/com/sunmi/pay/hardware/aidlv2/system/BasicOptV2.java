// Stand-in: SUNMI system options (parameters, buzzer, LEDs); buzzer and LED calls are recorded in Signals.
package com.sunmi.pay.hardware.aidlv2.system;

import android.os.RemoteException;

import com.sdk.stubs.devices.Signals;

public class BasicOptV2 {
    public String getSysParam(String key) throws RemoteException {
        switch (key) {
            case "DeviceModel": return "P2";
            case "SN": return "P2STANDIN0001";
            default: return key + " (stand-in)";
        }
    }

    /**
     * Records only the time; this stub ignores count, frequency and interval, which set the SUNMI
     * beeps.
     */
    public int buzzerOnDevice(int count, int frequency, int time, int interval) throws RemoteException {
        Signals.add("P2 beep " + time);
        return 0;
    }

    public int ledStatusOnDevice(int led, int status) throws RemoteException {
        Signals.add("P2 led " + led + " " + status);
        return 0;
    }

    public int ledStatusOnDeviceEx(int red, int green, int yellow, int blue) throws RemoteException {
        Signals.add("P2 leds " + red + green + yellow + blue);
        return 0;
    }
}
