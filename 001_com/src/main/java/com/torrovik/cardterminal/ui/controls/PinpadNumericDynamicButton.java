/*
 * Digit key of the pinpad whose click handler is attached in parse, after the base class has set
 * it up; each click passes the key's current text to onNumPressed on the listener held by the base
 * class.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.sdk.common.entities.Option;

/**
 * Pinpad digit key: a press reports the key's text.
 */
public class PinpadNumericDynamicButton extends PinpadBaseButton {

    public PinpadNumericDynamicButton(Context context) {
        super(context);
    }

    public PinpadNumericDynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadNumericDynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // The base parse runs first. The handler attached next replaces any click listener it set,
        // because a view keeps only one.
        super.parse(parser, options);
        setOnClickListener(view -> {
            if (pinpadButtonClickListener != null) {
                // The text is read at click time, so whatever the key shows when pressed is what
                // gets reported.
                pinpadButtonClickListener.onNumPressed(getText().toString());
            }
        });
    }
}
