package com.sdk.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the example merchant app (or, with the argument "pinpad", the P30 pinpad's test app) under
 * Robolectric, the Android host here, and exits.
 */
public class ExampleMain {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(args.length > 0 && args[0].equals("pinpad") ? PinpadAppRun.class : ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon main thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
