// Stand-in: a serial line; with the loopback plug what is written to a port can be read back from it, with a far end plugged in (plug) the port and that end talk to each other.
package com.sdk.stubs.devices;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public final class Line {
    private static final Map<String, ByteArrayOutputStream> lines = new HashMap<>();
    /** Bytes the port wrote for the far end, for each line that has one plugged in. */
    private static final Map<String, ByteArrayOutputStream> farEnds = new HashMap<>();

    private Line() {
    }

    public static synchronized void write(String name, byte[] data, int length) {
        ByteArrayOutputStream to = farEnds.containsKey(name) ? farEnds.get(name) : lines.computeIfAbsent(name, n -> new ByteArrayOutputStream());
        to.write(data, 0, length);
        Line.class.notifyAll();
    }

    /** Moves up to max pending bytes into buffer; returns their number. */
    public static synchronized int read(String name, byte[] buffer, int max) {
        return take(lines.get(name), buffer, max);
    }

    /** Takes the loopback plug out and plugs a far end into the line. */
    public static synchronized FarEnd plug(String name) {
        lines.remove(name);
        farEnds.put(name, new ByteArrayOutputStream());
        return new FarEnd(name);
    }

    private static int take(ByteArrayOutputStream pending, byte[] buffer, int max) {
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

    /** The other end of a line: what it writes the port reads, and it reads what the port writes. */
    public static final class FarEnd {
        private final String name;

        private FarEnd(String name) {
            this.name = name;
        }

        public void write(byte[] data) {
            synchronized (Line.class) {
                lines.computeIfAbsent(name, n -> new ByteArrayOutputStream()).write(data, 0, data.length);
            }
        }

        /** Waits up to timeoutMs for bytes from the port and returns up to max of them (none on a timeout). */
        public byte[] read(int max, long timeoutMs) throws InterruptedException {
            synchronized (Line.class) {
                ByteArrayOutputStream pending = farEnds.get(name);
                // counted in waits of 10 ms: Robolectric's clock stands still on other threads
                for (long i = 0; pending.size() == 0 && i < timeoutMs / 10; i++) {
                    Line.class.wait(10);
                }
                byte[] buffer = new byte[max];
                int n = take(pending, buffer, max);
                byte[] out = new byte[n];
                System.arraycopy(buffer, 0, out, 0, n);
                return out;
            }
        }

        /** Puts the loopback plug back. */
        public void unplug() {
            synchronized (Line.class) {
                farEnds.remove(name);
                lines.remove(name);
            }
        }
    }
}
