package com.sdk.common.ui.controls;

import android.content.res.XmlResourceParser;

import com.sdk.common.entities.Option;

/**
 * A control of a form layout: it gets its control name and is set up from its layout element's
 * attributes and the form's option for it (null when the form has none).
 */
public interface DynamicUIControl {
    void setId(String id);

    void parse(XmlResourceParser parser, Option options);
}
