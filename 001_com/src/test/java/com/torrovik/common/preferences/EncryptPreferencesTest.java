package com.torrovik.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.sdk.common.rkl.HashSum;
import com.sdk.pos.TerminalFactory;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.common.Preferences;
import com.torrovik.utils.logger.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.natives.AndroidKeyStoreProvider;

/**
 * The integrity hashes (VSN, token, host) live in the terminal's EncryptPreferences: kept
 * encrypted, and compared with fresh data by HashSum.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptPreferencesTest {

    @Test
    public void integrityHashIsKeptEncryptedAndMatchesOnlyTheSameData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Logger.instance(app);
        AbstractTerminal.clearTerminal();
        AndroidKeyStoreProvider.install();
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        TerminalFactory.getInstance();
        CountDownLatch done = new CountDownLatch(1);
        AbstractTerminal.getInstance().init(app, new Preferences() {
            @Override
            public void saveData(Context context, String key, String value) {
            }

            @Override
            public String getData(Context context, String key) {
                return null;
            }
        }, new EncryptPreferences(), new AbstractTerminal.NotEncryptFilesList(),
                new AbstractTerminal.NotEncryptFilesList(), new InitCallback() {
            @Override
            public void wasInit() {
                done.countDown();
            }

            @Override
            public void wasNotInit(Throwable throwable) {
                done.countDown();
            }
        });
        for (int i = 0; i < 1000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, done.getCount());

        HashSum.Preferences.save(app, HashSum.Key.VSN, HashSum.calculate("VSN-0001"));

        assertTrue(HashSum.compare(app, HashSum.Key.VSN, "VSN-0001"));
        assertFalse(HashSum.compare(app, HashSum.Key.VSN, "VSN-0002"));
        String stored = app.getSharedPreferences("ENCRYPT_PREFERENCES", Context.MODE_PRIVATE).getString("vsn_hash", null);
        assertNotNull(stored);
        assertFalse(stored.equals(HashSum.calculate("VSN-0001")));

        HashSum.Preferences.remove(app, HashSum.Key.VSN);
        assertEquals(null, HashSum.Preferences.get(app, HashSum.Key.VSN));
    }
}
