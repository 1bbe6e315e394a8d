// Stand-in: tty device of a P2000L terminal on a loopback Line.
package com.odm.tty;

import com.sdk.stubs.devices.Line;

public class TtyDevice {
    private final String path;
    private boolean opened;

    public TtyDevice(String path) {
        this.path = path;
    }

    public int ttyOpen(int flags) {
        opened = true;
        return 0;
    }

    public boolean isOpened() {
        return opened;
    }

    public int ttyClose() {
        opened = false;
        return 0;
    }

    public int ttyInit(int baudRate, byte dataBits, byte stopBits, byte parity) {
        return 0;
    }

    public int ttyUsbInit(boolean flow) {
        return 0;
    }

    public int ttyWrite(byte[] data, int length) {
        if (!opened) return -1;
        Line.write(path, data, length);
        return length;
    }

    public int ttyRead(byte[] buffer, int length) {
        return opened ? Line.read(path, buffer, length) : -1;
    }

    public int ttyRead(byte[] buffer) {
        return ttyRead(buffer, buffer.length);
    }
}
