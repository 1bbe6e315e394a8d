/*
 * Back key of the pinpad whose click handler is attached in parse, after the base class has read
 * its layout attributes; each click then calls onBackPressed on the listener held by the base
 * class.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.sdk.common.entities.Option;

/**
 * Pinpad back key: a press deletes the last symbol.
 */
public class PinpadBackDynamicButton extends PinpadBaseImageButton {

    public PinpadBackDynamicButton(Context context) {
        super(context);
    }

    public PinpadBackDynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadBackDynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // The base parse runs first. setOnClickListener then replaces any click listener that
        // parse may have set, because an Android view keeps only one.
        super.parse(parser, options);
        setOnClickListener(view -> {
            // The listener field may be unset. A click then does nothing rather than throwing.
            if (pinpadButtonClickListener != null) {
                pinpadButtonClickListener.onBackPressed();
            }
        });
    }
}
