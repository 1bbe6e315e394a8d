/*
 * Drives a USB (UVC) camera through UVCCameraHelper and passes every preview frame to a frame
 * processor. open asks the helper for permission, guarded by isRequest so that only one request is
 * made until close resets it; surface callbacks from the camera view then start and stop the
 * preview. The first delivered frame triggers a one-time configuration: the largest supported size
 * within 640x480 is handed to the processor, and after the next layout pass the processor is asked
 * to size the preview, which may lead to setPreviewSize. Layout changes of the view built in the
 * constructor also rescale its width to the display height.
 */
package com.torrovik.cardterminal.hal.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.torrovik.utils.logger.Logger;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.util.ArrayList;
import java.util.List;

public class UsbCamera extends BaseCamera implements
        CameraDialog.CameraDialogParent,
        CameraViewInterface.Callback{

    private static final String TAG = UsbCamera.class.getCanonicalName();
    /**
     * Upper bounds for the preview size chosen by getBestPreviewSize.
     */
    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 480;
    private CameraSettings cameraSettings;
    private CameraViewInterface mUVCCameraView;
    private UVCCameraTextureView cameraView;
    private BaseFrameProcessor frameProcessor;
    private UVCCameraHelper cameraHelper;
    /**
     * Set once a permission request has been made and cleared by close or a detach, so repeated
     * open or attach events request only once.
     */
    private boolean isRequest;
    /**
     * Tracks whether the helper preview is running; the surface callbacks and onConnectDev update
     * it.
     */
    private boolean isPreview;
    /**
     * Never reset, so the first-frame configuration in the constructor's frame listener runs once
     * per instance.
     */
    private boolean cameraSizeWasInit = false;

    /**
     * Mirrors open and close for attach and detach events; onConnectDev only records the
     * connection state as the preview flag.
     */
    private UVCCameraHelper.OnMyDevConnectListener listener = new UVCCameraHelper.OnMyDevConnectListener() {

        @Override
        public void onAttachDev(UsbDevice device) {
            Logger.instance().d(TAG, "Camera Attached");
            if (!isRequest) {
                isRequest = true;
                if (cameraHelper != null) {
                    cameraHelper.requestPermission(0);
                }
            }
        }

        @Override
        public void onDettachDev(UsbDevice device) {
            Logger.instance().d(TAG, "Camera Detached");
            // Closes only when a request was outstanding, so a detach without a prior attach or
            // open does nothing.
            if (isRequest) {
                isRequest = false;
                cameraHelper.closeCamera();
            }
        }

        @Override
        public void onConnectDev(UsbDevice device, boolean isConnected) {
            isPreview = isConnected;
        }

        @Override
        public void onDisConnectDev(UsbDevice device) {

        }
    };

    public UsbCamera(Context context, CameraSettings settings) {
        this.cameraSettings = settings;
        this.cameraView = new UVCCameraTextureView(context);
        // Keeps the measured aspect ratio while scaling the height to the display: with a
        // 1080-pixel display height and a 640x480 measured view, the new width is 1080 / 480 * 640
        // = 1440, centered in a FrameLayout with wrapped height. This listener stays on the view
        // created here even if setCameraView swaps in another view, and it resizes whatever view
        // the field then holds.
        this.cameraView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(          View v,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = context.getResources().getDisplayMetrics().heightPixels;
                int measuredHeight = v.getMeasuredHeight();
                int measuredWidth = v.getMeasuredWidth();
                int newWeight = (int)(((float)height / (float)measuredHeight * (float)measuredWidth));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newWeight, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                cameraView.setLayoutParams(lp);
            }
        });
        mUVCCameraView = this.cameraView;
        mUVCCameraView.setCallback(this);
        cameraHelper = UVCCameraHelper.getInstance();
        cameraHelper.setDefaultFrameFormat(UVCCameraHelper.FRAME_FORMAT_MJPEG);
        // The first frame runs startCapture before it is processed, so the processor is configured
        // before it receives frames; frameProcessor must be set before the preview starts, or this
        // listener throws.
        cameraHelper.setOnPreviewFrameListener(data -> {
            if (!cameraSizeWasInit){
                startCapture();
                cameraSizeWasInit = true;
            }
            this.frameProcessor.onProgressFrame(data);
        });
    }

    @Override
    public void setCameraView(View view) {
        // The view must be a UVCCameraTextureView or the cast throws ClassCastException; the
        // layout-change listener added in the constructor does not move to it.
        this.cameraView = (UVCCameraTextureView) view;
        mUVCCameraView = this.cameraView;
        mUVCCameraView.setCallback(this);
    }

    @Override
    public void setBaseFrameProcessor(BaseFrameProcessor baseFrameProcessor) {
        this.frameProcessor = baseFrameProcessor;
    }

    @Override
    public void open() {
        // Asks for permission only once until close clears isRequest.
        if(!isRequest) {
            isRequest = true;
            if (cameraHelper != null) {
                cameraHelper.requestPermission(0);
            }
        }
    }

    @Override
    public void close() {
        // Clearing isRequest first lets the next open request permission again.
        isRequest = false;
        cameraHelper.closeCamera();
    }

    @Override
    public USBMonitor getUSBMonitor() {
        return cameraHelper.getUSBMonitor();
    }

    @Override
    public void onDialogResult(boolean canceled) {

    }

    @Override
    public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
        // Starts the preview only when the camera is already open and not previewing, so a
        // recreated surface does not start it twice.
        if (!isPreview && cameraHelper.isCameraOpened()) {
            cameraHelper.startPreview(mUVCCameraView);
            isPreview = true;
        }
    }

    @Override
    public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {

    }

    @Override
    public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
        // Stops the preview only if it was running and the camera is open; resetting isPreview
        // lets onSurfaceCreated start it again.
        if (isPreview && cameraHelper.isCameraOpened()) {
            cameraHelper.stopPreview();
            isPreview = false;
        }
    }

    /**
     * Same fit as in Camera2: a 1280x720 view with a 640x480 preview is scaled by the inverse of
     * min(0.5, 0.667) to 1280x960, while a portrait 720x1280 view swaps the preview to 480x640 and
     * gets 960x1280.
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
            lp.width = (int) rectPreview.right;
            this.cameraView.setLayoutParams(lp);
        }
    }

    /**
     * Runs from the preview frame listener on the first frame. The layout listener removes itself
     * on its first call, so onSetPreviewSize runs once per startCapture call.
     */
    private void startCapture() {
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
     * Any RuntimeException, including an empty candidate list in getBestPreviewSize, is logged and
     * leaves the processor unconfigured; startCapture still registers its layout listener.
     */
    private void configureCamera() {
        try {
            Size optimalSize = this.getBestPreviewSize();
            this.frameProcessor.onConfigureCamera(optimalSize.width, optimalSize.height);
        }catch (RuntimeException exception) {
            Logger.instance().e(TAG, Log.getStackTraceString(exception));
        }
    }

    /**
     * Keeps the sizes within 640x480, then scans them in list order and replaces the current pick
     * only with a size at least as large in both width and height. For [320x240, 640x480, 352x288]
     * the pick moves to 640x480 and stays there; for [640x360, 480x480] it stays 640x360 because
     * 480 is narrower. If no size fits, get(0) throws IndexOutOfBoundsException.
     */
    private Size getBestPreviewSize() {
        List<Size> cameraSizes = cameraHelper.getSupportedPreviewSizes();
        List<Size> optimalSizes = new ArrayList<Size>();
        for (Size currentSize: cameraSizes) {
            if (currentSize.width <= PREVIEW_WIDTH && currentSize.height <= PREVIEW_HEIGHT)
                optimalSizes.add(currentSize);
        }
        Size optimalSize = optimalSizes.get(0);
        for (int i=1; i < optimalSizes.size(); i++) {
            Size currentSize = optimalSizes.get(i);
            if (currentSize.width >= optimalSize.width && currentSize.height >= optimalSize.height)
                optimalSize = currentSize;
        }
        return optimalSize;
    }
}
