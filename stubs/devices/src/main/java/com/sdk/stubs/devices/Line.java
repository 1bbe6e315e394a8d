// Stand-in: a serial line with a loopback plug; what is written to a port can be read back from it.
package com.sdk.stubs.devices;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public final class Line {
    private static final Map<String, ByteArrayOutputStream> lines = new HashMap<>();

    private Line() {
    }

    public static synchronized void write(String name, byte[] data, int length) {
        lines.computeIfAbsent(name, n -> new ByteArrayOutputStream()).write(data, 0, length);
    }

    /** Moves up to max pending bytes into buffer; returns their number. */
    public static synchronized int read(String name, byte[] buffer, int max) {
        ByteArrayOutputStream pending = lines.get(name);
        if (pending == null || pending.size() == 0) {
            return 0;
        }
        byte[] all = pending.toByteArray();
        int n = Math.min(max, all.length);
        System.arraycopy(all, 0, buffer, 0, n);
        pending.reset();
        pending.write(all, n, all.length - n);
        return n;
    }
}
