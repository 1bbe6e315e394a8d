package com.example.a90apiservicestest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ex.trans.api.constants.GlobalConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.pinpad.ShadowJFun;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothButtonsAndSwitchesTheLedThroughItsOwnSerialHandler() throws Exception {
        ShadowJFun.calls.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.button1));
        assertNotNull(activity.findViewById(R.id.button2));

        long end = System.currentTimeMillis() + 10000;
        while (ShadowJFun.calls.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("/mnt/sdcard/test", GlobalConstants.CurAppDir);
        // The activity's handler refuses every send, so both LED commands end in a failed write.
        assertEquals(Arrays.asList("LedLightOffEx:255", "LedLightOnEx:255"), ShadowJFun.calls);
    }

    @Test
    public void sendButtonReturnsToTheUser() throws Exception {
        View send = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.button1);
        ExecutorService user = Executors.newSingleThreadExecutor();
        try {
            assertTrue(user.submit(send::performClick).get(10, TimeUnit.SECONDS));
        } finally {
            user.shutdownNow();
        }
    }
}
