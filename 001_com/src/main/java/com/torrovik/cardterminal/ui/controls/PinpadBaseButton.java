/*
 * Abstract button base that stores a pinpad listener for subclasses, which reach it through the
 * protected field.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

public abstract class PinpadBaseButton extends DynamicButton {

    protected OnPinpadButtonClickListener pinpadButtonClickListener;

    /**
     * Key events a pinpad reports: a digit passed as a string, plus back, clear, OK and cancel.
     */
    public interface OnPinpadButtonClickListener {
        void onNumPressed(String num);

        void onBackPressed();

        void onClearPressed();

        void onOkPressed();

        void onCancelPressed();
    }

    public PinpadBaseButton(Context context) {
        super(context);
    }

    public PinpadBaseButton(Context context,
                            AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadBaseButton(Context context,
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
