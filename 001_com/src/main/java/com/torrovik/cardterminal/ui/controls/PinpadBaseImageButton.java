/*
 * Abstract image-button base that stores a pinpad listener for subclasses in a protected field,
 * mirroring the text-button base.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

public abstract class PinpadBaseImageButton extends DynamicImageButton {

    protected OnPinpadButtonClickListener pinpadButtonClickListener;

    /**
     * Declared separately from the text-button interface even though the methods match, so a
     * listener must implement each interface type it is registered as.
     */
    public interface OnPinpadButtonClickListener {
        void onNumPressed(String num);

        void onBackPressed();

        void onClearPressed();

        void onOkPressed();

        void onCancelPressed();
    }

    public PinpadBaseImageButton(Context context) {
        super(context);
    }

    public PinpadBaseImageButton(Context context,
                                 AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadBaseImageButton(Context context,
                                 AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier listener; the field stays null until this is called.
     */
    public void setCallback(OnPinpadButtonClickListener pinpadButtonClickListener) {
        this.pinpadButtonClickListener = pinpadButtonClickListener;
    }
}
