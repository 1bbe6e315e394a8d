/*
 * Drives a built-in camera through the Camera2 API for a frame processor. The constructor picks
 * the camera whose id matches the back or front setting and wraps it in the inner CameraService.
 * open starts a background HandlerThread, then opens the device and blocks until its state
 * callback fires or five seconds pass. startCapture opens the camera, hands a fixed 640x480 size
 * to the frame processor and, after the next layout pass, asks the processor to size the preview,
 * which can lead to setPreviewSize resizing the view. setCameraView and setBaseFrameProcessor must
 * be called before startCapture, since both fields are dereferenced there.
 */
package com.torrovik.cardterminal.hal.camera;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.torrovik.cardterminal.hal.exception.camera.CameraNotFoundException;
import com.torrovik.cardterminal.hal.exception.camera.OpenCameraFailException;
import com.torrovik.utils.logger.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Camera2 extends BaseCamera {

    private static final String TAG = Camera2.class.getCanonicalName();
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraService cameraService;
    private CameraManager cameraManager;
    private android.view.View cameraView;
    private BaseFrameProcessor frameProcessor;
    /**
     * Stays -1 when no camera id matched the configured type.
     */
    private int cameraId = -1;
    private CameraSettings cameraSettings;

    /**
     * Camera ids are compared as strings against these two values, so only the ids "0" and "1" can
     * be selected.
     */
    public final static String CAMERA_FRONT = "1";
    public final static String CAMERA_BACK = "0";

    public Camera2(CameraManager cameraManager, CameraSettings cameraSettings) {
        this.backgroundHandler = null;
        this.cameraManager = cameraManager;
        this.cameraSettings = cameraSettings;
        try {
            // Each id is tested against the configured type, and a later match would replace an
            // earlier one. When none matches, cameraService stays null and open later fails with
            // OpenCameraFailException.
            for(String cameraID: cameraManager.getCameraIdList()){
                switch (this.cameraSettings.getType()) {
                    case BACK:
                        if(cameraID.equals(CAMERA_BACK)){
                            cameraId = Integer.parseInt(cameraID);
                            cameraService = new CameraService(cameraManager, cameraID);
                        }
                        break;
                    case FRONT:
                        if(cameraID.equals(CAMERA_FRONT)){
                            cameraId = Integer.parseInt(cameraID);
                            cameraService = new CameraService(cameraManager, cameraID);
                        }
                        break;
                    // A type other than BACK or FRONT throws on the first id; the catch below only
                    // logs it, so construction still completes, with no camera service.
                    default:
                        throw new CameraNotFoundException("Camera not found");
                }
            }
        } catch (CameraAccessException | CameraNotFoundException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void setCameraView(View view) {
        this.cameraView = view;
    }

    @Override
    public void setBaseFrameProcessor(BaseFrameProcessor baseFrameProcessor) {
        this.frameProcessor = baseFrameProcessor;
    }

    @Override
    public void open() throws OpenCameraFailException {

        // A null service means the constructor found no matching id.
        if(cameraService == null)
            throw new OpenCameraFailException("Camera not found");
        if(!cameraService.isOpen()){
            // Started first so that backgroundHandler is set when openCamera passes it to
            // CameraManager; the state callbacks then run on that thread while the calling thread
            // waits on the latch.
            startBackgroundThread();
             boolean result = cameraService.openCamera();
            // openCamera reports false for an access error, an interrupt, a 5 s timeout, or a
            // device that did not open.
            if(!result)
                throw new OpenCameraFailException("Couldn't open the camera");
        }

    }

    @Override
    public void close() {
        // Both steps do nothing when nothing is running, so close may be called more than once or
        // before open.
        stopBackgroundThread();
        if(cameraService != null)
            cameraService.closeCamera();
    }

    /**
     * If open throws, nothing is configured. The layout listener removes itself on its first call,
     * so onSetPreviewSize runs once per startCapture call.
     */
    public void startCapture() throws OpenCameraFailException {
        open();
        configureCamera();
        ViewTreeObserver viewTreeObserver = cameraView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cameraView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                frameProcessor.onSetPreviewSize();
            }
        });
    }

    /**
     * Fits the preview aspect ratio to the view's width in landscape or its height in portrait.
     * With a 1280x720 view and a 640x480 preview, the view is wider than tall, so the preview rect
     * stays 640x480; the START fit scales by min(640/1280, 480/720) = 0.5, the inverse scales by
     * 2, and the view becomes 1280x960. A 720x1280 view swaps the preview to 480x640 and ends at
     * 960x1280.
     */
    public void setPreviewSize(float width, float height) {
        // Change the preview size according to the screen size.
        int displaySize = this.cameraView.getMeasuredWidth();
        // Display orientation detected
        boolean isWidthHeightSwapped = displaySize > this.cameraView.getMeasuredHeight();
        RectF rectDisplay = new RectF();
        RectF rectPreview = new RectF();
        // RectF that covers the entire available display area
        rectDisplay.set(0, 0, displaySize, this.cameraView.getMeasuredHeight());
        // Max capture size swapped according to display ratio
        if (isWidthHeightSwapped) {
            rectPreview.set(0, 0, width, height);
        } else {
            rectPreview.set(0, 0, height, width);
        }
        Matrix matrix = new Matrix();
        // Initialize the way it is going to be fitted
        matrix.setRectToRect(rectDisplay, rectPreview, Matrix.ScaleToFit.START);
        // Invert and map
        matrix.invert(matrix);
        // Then apply it to the rectangle that represents the maximum available surface
        matrix.mapRect(rectPreview);
        // Current layout parameters of the view
        ViewGroup.LayoutParams lp = this.cameraView.getLayoutParams();
        // Check whether it is necessary to change the size of the view
        if (lp.width != (int) rectPreview.right || lp.height != (int) rectPreview.bottom) {
            // Change view size
            lp.height = (int) rectPreview.bottom;
            // Sizes are truncated to int, and the params are only set when they differ, so a
            // repeated call with the same size requests no new layout.
            lp.width = (int) rectPreview.right;
            this.cameraView.setLayoutParams(lp);
        }
    }

    /**
     * Always reports 640x480; a RuntimeException from the processor is printed, and startCapture
     * still registers its layout listener.
     */
    private void configureCamera() {
        try {
            this.frameProcessor.onConfigureCamera(640, 480);
        }catch (RuntimeException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Creates the thread only when none exists, so repeated open calls reuse it.
     */
    private void startBackgroundThread() {
        if(backgroundHandler == null && backgroundThread == null){
            this.backgroundThread = new HandlerThread("CameraBackground");
            this.backgroundThread.start();
            this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
        }
    }

    /**
     * quitSafely lets already queued messages run before the looper stops, and join waits for the
     * thread to end. The fields are cleared only after join returns; if the wait is interrupted
     * they stay set, and startBackgroundThread will not create a new thread.
     */
    private void stopBackgroundThread(){
        if(backgroundThread !=null && this.backgroundHandler !=null){
            this.backgroundThread.quitSafely();
            try {
                this.backgroundThread.join();
                this.backgroundThread = null;
                this.backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Being an inner class, it uses the enclosing camera's backgroundHandler when opening the
     * device.
     */
    public class CameraService{
        private CameraDevice cameraDevice = null;
        private String cameraID;
        private CameraManager cameraManager;
        /**
         * A CountDownLatch cannot be reset, so openCamera creates a new one before each open.
         */
        private volatile CountDownLatch cameraLatch = new CountDownLatch(1);

        public CameraService(CameraManager cameraManager, String camId){
            this.cameraManager = cameraManager;
            cameraID = camId;
        }

        /**
         * onOpened is the only callback that counts down the latch; after a disconnect or error,
         * openCamera waits until its timeout and then returns false.
         */
        private CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                cameraDevice = camera;
                cameraLatch.countDown();
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                camera.close();
                cameraDevice = null;
            }

            @Override
            public void onError(CameraDevice camera, int i) {
                camera.close();
                cameraDevice = null;
            }
        };

        /**
         * The CAMERA permission lint check is suppressed, so the caller must hold that permission;
         * a SecurityException from CameraManager is not caught here.
         */
        @SuppressLint("MissingPermission")
        public  boolean openCamera(){
            try{
                cameraLatch = new CountDownLatch(1);
                cameraManager.openCamera(cameraID, cameraCallback, backgroundHandler);
                // isOpen is checked after the wait because onDisconnected or onError may clear the
                // device after it was opened.
                return cameraLatch.await(5, TimeUnit.SECONDS) && isOpen();
            }catch (CameraAccessException | InterruptedException e){
                return false;
            }
        }

        public boolean isOpen(){
            return cameraDevice!=null;
        }

        /**
         * Clearing the field makes a second call a no-op and makes isOpen report false, so a later
         * open reopens the device.
         */
        public void closeCamera(){
            if(cameraDevice!=null){
                cameraDevice.close();
                cameraDevice = null;
            }
        }

    }
}
