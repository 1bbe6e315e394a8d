/*
 * Runs the pinpad test app's MainActivity under Robolectric and reports what it did with the
 * pinpad. A custom runner loads that app's resources and manifest from a properties file named by
 * the system property pinpad.test.config. After setup it prints the two buttons' labels, then
 * waits up to 10 seconds for ShadowJFun to record at least two pinpad calls and prints them.
 * instrumentedPackages lets Robolectric shadow classes under com.ex. and com.example.
 */
package com.sdk.example;

import android.widget.Button;

import com.example.a90apiservicestest.MainActivity;
import com.example.a90apiservicestest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import stubs.pinpad.ShadowJFun;

/** The P30 pinpad's test app (002_com's MainActivity), started with its own resources. */
@RunWith(PinpadAppRun.Runner.class)
@Config(instrumentedPackages = {"com.ex.", "com.example."})
public class PinpadAppRun {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("buttons: " + ((Button) activity.findViewById(R.id.button1)).getText()
                + " | " + ((Button) activity.findViewById(R.id.button2)).getText());
        // Stops waiting after 10 seconds; if fewer calls were recorded, they are printed as they
        // are.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowJFun.calls.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Copies the recorded calls at this moment and prints the copy.
        System.out.println("pinpad calls (name:result): " + new ArrayList<>(ShadowJFun.calls));
    }

    /** Robolectric with 002_com's resources apk and manifest (its test_config.properties). */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /**
         * Robolectric normally loads these properties, which locate the resources apk and
         * manifest, from the classpath; here they come from the file named by pinpad.test.config.
         */
        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            // If the property is unset, FileInputStream throws NullPointerException. That error,
            // like any read error, is rethrown below as IllegalStateException naming the property.
            try (InputStream in = new FileInputStream(System.getProperty("pinpad.test.config"))) {
                properties.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("pinpad.test.config: 002_com's test_config.properties", e);
            }
            return properties;
        }
    }
}
