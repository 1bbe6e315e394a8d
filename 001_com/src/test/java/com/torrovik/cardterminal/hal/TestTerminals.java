/*
 * Prepares Robolectric so that TerminalFactory picks the terminal for a given manufacturer and
 * model, then runs that terminal's init until its callback fires. Each start() first resets the
 * static stubs (TestCard, Paper, SoftPed), clears the current terminal and installs the keystore
 * provider. It also binds the stub AIDL device service. The device arrays hold the manufacturer
 * first and the model second, the values given to ShadowBuild.
 */
package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.sdk.pos.TerminalFactory;
import com.sdk.stubs.devices.Paper;
import com.sdk.stubs.devices.SoftPed;
import com.sdk.stubs.devices.TestCard;
import com.torrovik.cardterminal.hal.t1.DeviceServiceManager;
import com.torrovik.common.Preferences;
import com.torrovik.common.preferences.EncryptPreferences;
import com.torrovik.utils.logger.Logger;
import com.topwise.cloudpos.aidl.AidlDeviceService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubs.natives.AndroidKeyStoreProvider;

/** Starts the terminal that TerminalFactory picks for a device, as the SDK does. */
final class TestTerminals {

    static final String[] T1 = {"Topwise", "T1"};
    static final String[] P2000L = {"Basewin", "P2000L"};
    static final String[] SUNMI_P2 = {"SUNMI", "P2"};
    static final String[] PHONE = {"Google", "Pixel 8"};

    private TestTerminals() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Selects the device, lets the factory create its terminal, and runs init until wasInit. */
    static AbstractTerminal start(String[] device) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Logger.instance(app);
        AbstractTerminal.clearTerminal();
        TestCard.reset();
        Paper.clear();
        SoftPed.clear();
        // Crypto tests expect this PIN in their format 0 PIN block.
        SoftPed.pin = "1234";
        AndroidKeyStoreProvider.install();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(DeviceServiceManager.SERVICE_PACKAGE, DeviceServiceManager.SERVICE_CLASS),
                new AidlDeviceService());
        ShadowBuild.setManufacturer(device[0]);
        ShadowBuild.setModel(device[1]);

        TerminalFactory.getInstance();
        AbstractTerminal terminal = AbstractTerminal.getInstance();
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // as PaymentLogic does: with the lists of files kept unencrypted
        terminal.init(app, new MapPreferences(), new EncryptPreferences(), new AbstractTerminal.NotEncryptFilesList(),
                new AbstractTerminal.NotEncryptFilesList(), new InitCallback() {
            @Override
            public void wasInit() {
                done.countDown();
            }

            @Override
            public void wasNotInit(Throwable throwable) {
                failure.set(throwable);
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(failure.get());
        assertTrue("wasInit", done.getCount() == 0);
        return terminal;
    }

    /**
     * Stores preferences only in a HashMap: the Context is ignored and an unknown key returns
     * null.
     */
    static class MapPreferences implements Preferences {
        private final Map<String, String> data = new HashMap<>();

        @Override
        public void saveData(Context context, String key, String value) {
            data.put(key, value);
        }

        @Override
        public String getData(Context context, String key) {
            return data.get(key);
        }
    }
}
