package com.torrovik.cardterminal.hal.camera;

import android.view.View;

import com.torrovik.cardterminal.hal.exception.camera.OpenCameraFailException;

/**
 * A camera whose frames go to a frame processor, shown in a view.
 */
public abstract class BaseCamera {

    public abstract void setCameraView(View view);

    public abstract void setBaseFrameProcessor(BaseFrameProcessor baseFrameProcessor);

    public abstract void open() throws OpenCameraFailException;

    public abstract void close();
}
