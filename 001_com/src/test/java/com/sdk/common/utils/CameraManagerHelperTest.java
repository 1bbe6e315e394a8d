/*
 * Checks that CameraManagerHelper opens the one camera registered in Robolectric's camera service
 * and returns true within five seconds, and that its background thread is stopped afterwards.
 */
package com.sdk.common.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerHelperTest {

    @Test
    public void camerasOpenPromptlyFromTheMainThread() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Registers camera id "0" with default characteristics, so the shadow manager has a camera
        // for openAllCameras to open.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        CameraManagerHelper helper = new CameraManagerHelper(manager);
        long start = System.currentTimeMillis();
        try {
            assertTrue(helper.openAllCameras());
            // the open callback doesn't wait for the blocked main looper
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            // Runs in finally so the helper's background thread is stopped even when an assertion
            // fails.
            helper.stopBackgroundThread();
        }
    }
}
