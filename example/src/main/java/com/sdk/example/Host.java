package com.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.topwise.cloudpos.aidl.AidlDeviceService;
import com.torrovik.cardterminal.hal.t1.DeviceServiceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import stubs.natives.AndroidKeyStoreProvider;

/**
 * What Android does for the apps under Robolectric: a T1 terminal with its vendor service, and the
 * activities and services the apps start, run until the started activity answers.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<Service> services = new ArrayList<>();

    public Host() {
        AndroidKeyStoreProvider.install();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(DeviceServiceManager.SERVICE_PACKAGE, DeviceServiceManager.SERVICE_CLASS), new AidlDeviceService());
        ShadowBuild.setManufacturer("Topwise");
        ShadowBuild.setModel("T1");
        // The device's clock: Robolectric's starts near 1970; certificates are checked against now.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli() - System.currentTimeMillis()));
    }

    /** Runs the main looper and the started services until the condition holds or the time is out. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        // real time: in this (instrumented) class System.currentTimeMillis is Robolectric's clock
        long end = Instant.now().toEpochMilli() + millis;
        while (!condition.getAsBoolean()) {
            if (Instant.now().toEpochMilli() > end) {
                return false;
            }
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /** Starts the activity that {@code caller} started for result and hands its result back. */
    public Activity answer(Activity caller, long millis) throws Exception {
        Started started = start(caller);
        answer(caller, started, millis);
        return started.activity;
    }

    /** Starts the activity that {@code caller} started for result. */
    public Started start(Activity caller) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent).setup();
        return new Started(next.intent, controller.get());
    }

    /** Waits for the started activity to finish and hands its result to {@code caller}. */
    public boolean answer(Activity caller, Started started, long millis) throws Exception {
        if (!runUntil(started.activity::isFinishing, millis)) {
            return false;
        }
        shadowOf(caller).receiveResult(started.intent, shadowOf(started.activity).getResultCode(), shadowOf(started.activity).getResultIntent());
        return true;
    }

    public static class Started {
        public final Intent intent;
        public final Activity activity;

        Started(Intent intent, Activity activity) {
            this.intent = intent;
            this.activity = activity;
        }
    }

    private void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue; // other apps' services (the terminal vendor's): bound through their stand-ins
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service running = null;
            for (Service service : services) {
                if (type.isInstance(service)) running = service;
            }
            if (running == null) {
                running = Robolectric.buildService(type, intent).create().get();
                services.add(running);
            }
            running.onStartCommand(intent, 0, services.size());
        }
    }
}
