/*
 * Prepares and drives the command loop's environment for tests. start() resets the device stubs,
 * binds a device service in Robolectric, reports the build as a Topwise T1 and initialises
 * AbstractTerminal asynchronously, idling the main looper until the init callback fires. It also
 * creates PaymentLogic and the Aria database, both of which commands rely on. command() turns
 * server JSON into a Command, and onWorker() runs database-bound work off the main thread. start()
 * must run before any command is executed.
 */
package com.sdk.common.messages.aria.commands;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.sdk.R;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.rkl.BCRemoteKeyLoading;
import com.sdk.common.services.aria.AriaDatabaseService;
import com.sdk.common.utils.database.preferences.AppPreferences;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.pos.TerminalFactory;
import com.sdk.stubs.devices.Paper;
import com.sdk.stubs.devices.SoftPed;
import com.sdk.stubs.devices.TestCard;
import com.topwise.cloudpos.aidl.AidlDeviceService;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.t1.DeviceServiceManager;
import com.torrovik.common.Preferences;
import com.torrovik.common.preferences.EncryptPreferences;
import com.torrovik.utils.logger.Logger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Method;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.natives.AndroidKeyStoreProvider;

/** The command loop's surroundings for a test: a started T1 terminal, the logic and the Room database. */
public final class LoopTerminal {

    private LoopTerminal() {
    }

    /**
     * The steps follow the order the SDK needs: logger and logic first, then database, terminal
     * reset, stubs, service binding, build identity, and only then terminal init.
     */
    public static Context start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Logger.instance(app);
        startLogic();
        AriaDatabaseService.getInstance().init(app);
        AbstractTerminal.clearTerminal();
        AndroidKeyStoreProvider.install();
        TestCard.reset();
        Paper.clear();
        SoftPed.clear();
        // Set after SoftPed.clear() so that the clear cannot undo it.
        SoftPed.pin = "1234";
        // Binding to the DeviceServiceManager component yields a new AidlDeviceService, so no
        // device service app has to exist.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(DeviceServiceManager.SERVICE_PACKAGE, DeviceServiceManager.SERVICE_CLASS),
                new AidlDeviceService());
        // Manufacturer and model are set before TerminalFactory.getInstance so that the factory
        // sees them.
        ShadowBuild.setManufacturer("Topwise");
        ShadowBuild.setModel("T1");
        TerminalFactory.getInstance();
        // Counted down only by wasInit, and the wait below watches it.
        CountDownLatch done = new CountDownLatch(1);
        // As PaymentLogic.init starts it: the SDK's lists of files kept unencrypted, app preferences.
        AbstractTerminal.NotEncryptFilesList appFiles = new AbstractTerminal.NotEncryptFilesList();
        appFiles.setAbsolutePathArray(app.getResources().getStringArray(R.array.noEncFle_absPath_app));
        appFiles.setRelativePathArray(app.getResources().getStringArray(R.array.noEncFle_rlvPath_app));
        AbstractTerminal.NotEncryptFilesList t2pFiles = new AbstractTerminal.NotEncryptFilesList();
        t2pFiles.setAbsolutePathArray(app.getResources().getStringArray(R.array.noEncFle_absPath_t2p));
        t2pFiles.setRelativePathArray(app.getResources().getStringArray(R.array.noEncFle_rlvPath_t2p));
        // Plain preferences are routed to AppPreferences, and encrypted ones go through
        // EncryptPreferences.
        AbstractTerminal.getInstance().init(app, new Preferences() {
            @Override
            public void saveData(Context context, String key, String data) {
                AppPreferences.saveData(context, key, data);
            }

            @Override
            public String getData(Context context, String key) {
                return AppPreferences.getData(context, key);
            }
        }, new EncryptPreferences(), appFiles, t2pFiles, new InitCallback() {
            @Override
            public void wasInit() {
                done.countDown();
            }

            @Override
            public void wasNotInit(Throwable throwable) {
                // The init error is rethrown as an AssertionError on whichever thread calls back.
                throw new AssertionError(throwable);
            }
        });
        // Waits at most 10 s in 10 ms steps, idling the main looper each time so that init work
        // posted there can run. Once the deadline passes, the loop stops without failing.
        long end = System.currentTimeMillis() + 10000;
        while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The crypto device exists only after init, so the RKL handler can only be attached here.
        AbstractTerminal.getInstance().getCryptoDevice().setRKL(new BCRemoteKeyLoading());
        return app;
    }

    /** The SDK's logic (PaymentLogic, package-private) made the way AriaPaymentSDK makes it. */
    public static void startLogic() throws Exception {
        // getMethod finds the public static method, but the class is not public, so invoking it
        // from this package needs setAccessible.
        Method getInstance = Class.forName("com.sdk.pos.PaymentLogic").getMethod("getInstance");
        getInstance.setAccessible(true);
        // The returned instance is discarded; creating the singleton is the only purpose of the
        // call.
        getInstance.invoke(null);
    }

    /** Runs on a worker thread, as the command loop does: Room refuses the main thread. */
    public static <T> T onWorker(Callable<T> job) throws Exception {
        // Each call gets its own executor, shut down in finally even after a timeout or exception,
        // although shutdown does not interrupt a job that is still running.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // A job running longer than 30 s gives a TimeoutException, and an exception thrown by
            // the job arrives wrapped in ExecutionException.
            return worker.submit(job).get(30, TimeUnit.SECONDS);
        } finally {
            worker.shutdown();
        }
    }

    /** A command as the server sends it, read the way the loop reads it. */
    public static Command command(String json) {
        // A new Gson with CustomCommandDeserializer registered for Command, so that deserializer
        // builds the command rather than Gson's field reflection.
        return new GsonBuilder().registerTypeAdapter(Command.class, new CustomCommandDeserializer())
                .create().fromJson(json, Command.class);
    }
}
