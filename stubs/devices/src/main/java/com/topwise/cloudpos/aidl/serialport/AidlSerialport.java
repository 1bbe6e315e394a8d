// Stand-in: Topwise serial port on a loopback Line.
package com.topwise.cloudpos.aidl.serialport;

import android.os.RemoteException;

import com.sdk.stubs.devices.Line;

public class AidlSerialport {
    private final String name;
    private boolean opened;

    public AidlSerialport(int port) {
        this.name = "topwise" + port;
    }

    public boolean open() throws RemoteException {
        opened = true;
        return true;
    }

    public boolean close() throws RemoteException {
        opened = false;
        return true;
    }

    /**
     * Ignores every line setting in this stub and reports only whether the port is open.
     */
    public boolean init(int baudRate, byte dataBits, byte parity, byte stopBits) throws RemoteException {
        return opened;
    }

    public boolean sendData(byte[] data, int timeout) throws RemoteException {
        if (!opened) return false;
        Line.write(name, data, data.length);
        return true;
    }

    public byte[] readData(int timeout) throws RemoteException {
        byte[] buffer = new byte[1024];
        int n = opened ? Line.read(name, buffer, buffer.length) : 0;
        byte[] out = new byte[n];
        System.arraycopy(buffer, 0, out, 0, n);
        return out;
    }
}
