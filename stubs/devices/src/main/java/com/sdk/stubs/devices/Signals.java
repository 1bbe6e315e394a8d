// Stand-in: what the stand-in LEDs, buzzers and customer displays of the terminals were told (one line per call).
package com.sdk.stubs.devices;

import java.util.ArrayList;
import java.util.List;

public final class Signals {
    public static final List<String> calls = new ArrayList<>();

    private Signals() {
    }

    public static synchronized void add(String call) {
        calls.add(call);
    }
}
