// Stand-in: USB camera helper; no UVC camera is attached here, so it never opens one.
package com.jiangdg.usbcamera;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.util.ArrayList;
import java.util.List;

public class UVCCameraHelper {
    public static final int FRAME_FORMAT_MJPEG = 1;
    private static final UVCCameraHelper instance = new UVCCameraHelper();
    private final USBMonitor monitor = new USBMonitor();

    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);
        void onDettachDev(UsbDevice device);
        void onConnectDev(UsbDevice device, boolean isConnected);
        void onDisConnectDev(UsbDevice device);
    }

    public interface OnPreviewFrameListener {
        void onPreviewResult(byte[] data);
    }

    public static UVCCameraHelper getInstance() {
        return instance;
    }

    public void setDefaultFrameFormat(int format) {
    }

    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
    }

    public void requestPermission(int index) {
    }

    public void closeCamera() {
    }

    public USBMonitor getUSBMonitor() {
        return monitor;
    }

    public boolean isCameraOpened() {
        return false;
    }

    public void startPreview(CameraViewInterface view) {
    }

    public void stopPreview() {
    }

    public List<Size> getSupportedPreviewSizes() {
        return new ArrayList<>();
    }
}
