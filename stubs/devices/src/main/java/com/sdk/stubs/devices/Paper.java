// Stand-in: the paper of the stand-in printers; keeps what each terminal printed (an image as "[image]") so a run can read it.
package com.sdk.stubs.devices;

public final class Paper {
    private static final StringBuilder text = new StringBuilder();
    private static int images;

    private Paper() {
    }

    public static synchronized void print(String line) {
        text.append(line);
    }

    public static synchronized void image() {
        images++;
        text.append("[image]\n");
    }

    public static synchronized String text() {
        return text.toString();
    }

    public static synchronized int images() {
        return images;
    }

    public static synchronized void clear() {
        text.setLength(0);
        images = 0;
    }
}
