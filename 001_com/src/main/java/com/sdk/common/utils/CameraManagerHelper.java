/*
 * Opens and closes every camera the CameraManager lists, using one CameraService per ID. Open
 * callbacks are delivered on a shared background HandlerThread. openAllCameras starts that thread
 * and waits for each camera in turn, and stopBackgroundThread ends the thread so a later start can
 * make a new one.
 */
package com.sdk.common.utils;

import android.annotation.SuppressLint;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CameraManagerHelper {
    private CameraManager cameraManager;
    private CameraService[] cameras = null;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler = null;

    public CameraManagerHelper(CameraManager cameraManager) {
        this.cameraManager = cameraManager;

        try {
            // Each ID is parsed as an integer and used as the array index, so the IDs are expected
            // to run from 0 up to the camera count minus 1.
            cameras = new CameraService[cameraManager.getCameraIdList().length];

            for (String cameraID : cameraManager.getCameraIdList()) {
                int id = Integer.parseInt(cameraID);
                cameras[id] = new CameraService(cameraManager, cameraID);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // On an access failure the list is left empty, so open and close do nothing and
            // openAllCameras returns true.
            cameras = new CameraService[0];
        }
    }

    public void startBackgroundThread() {
        // Checking both fields makes repeated calls do nothing while the thread is running.
        if (backgroundHandler == null && backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    public void stopBackgroundThread() {
        if (backgroundThread != null && backgroundHandler != null) {
            // quitSafely lets messages already queued run before the looper stops, and join waits
            // for the thread to end.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                // The fields are reset only after join succeeds; if the wait is interrupted they
                // stay set, so start won't create a second thread.
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeAllCameras() {
        for (CameraService myCamera : cameras) {
            myCamera.closeCamera();
        }
    }

    /**
     * Closes first so every camera reopens from a clean state. The open callbacks run on the
     * background thread, which is started if needed. One failure doesn't stop the others, but the
     * result is false.
     */
    public boolean openAllCameras() {
        closeAllCameras();
        startBackgroundThread();

        boolean isSuccess = true;

        for (CameraService myCamera : cameras) {
            if (!myCamera.openCamera()) {
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    public class CameraService {
        private String cameraID;
        private CameraDevice cameraDevice = null;
        /**
         * Counted down only by onOpened.
         */
        private final CountDownLatch cameraLatch = new CountDownLatch(1);

        public CameraService(CameraManager cameraManager, String cameraID) {
            // Writes the outer helper's manager field, which openCamera then reads.
            CameraManagerHelper.this.cameraManager = cameraManager;
            this.cameraID = cameraID;
        }

        private CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                cameraDevice = camera;
                cameraLatch.countDown();
            }
            @Override
            public void onDisconnected(CameraDevice camera) {
                // A disconnect or error closes the device without counting down the latch. A first
                // open that ends this way makes openCamera wait the full 5 seconds and return
                // false.
                camera.close();
                cameraDevice = null;
            }
            @Override public void onError(CameraDevice camera, int error) {
                camera.close();
                cameraDevice = null;
            }
        };

        @SuppressLint("MissingPermission")
        public boolean openCamera() {
            try {
                // Once startBackgroundThread has run, the callback is delivered on the background
                // thread, so the await below doesn't block its delivery.
                cameraManager.openCamera(cameraID, cameraCallback, backgroundHandler);
                // False when the first open did not complete in time. The latch counts down only
                // once, so a reopen returns true at once; use isOpen.
                return cameraLatch.await(5, TimeUnit.SECONDS);
            } catch (CameraAccessException | InterruptedException e) {
                return false;
            }
        }

        public boolean isOpen() {
            // True only between onOpened and a close, disconnect or error.
            return cameraDevice != null;
        }

        public void closeCamera() {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }
    }
}
