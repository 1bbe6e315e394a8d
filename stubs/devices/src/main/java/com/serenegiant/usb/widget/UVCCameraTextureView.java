// Stand-in: UVC camera texture view.
package com.serenegiant.usb.widget;

import android.content.Context;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView implements CameraViewInterface {
    private Callback callback;

    public UVCCameraTextureView(Context context) {
        super(context);
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
