/*
 * Sizes views from dimension names written as attributes in a custom namespace of an inflated
 * layout. getValue reads the attribute, resolves its text as a dimen resource of the drawables
 * package, and returns the size in pixels, or -1 when there is nothing to apply. The setters fetch
 * the drawable Resources from ApkResourcesWrapper and leave the view untouched on -1.
 */
package com.sdk.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sdk.common.ui.resources.ApkResourcesWrapper;

public class DimenUtils {

    /**
     * Example: dimen_textSize="title" resolves through getIdentifier("title", "dimen",
     * DrawablesPackage). An id of 0 means there is no such dimen, and -1 is then returned, the
     * same as for a missing attribute.
     */
    public static float getValue(Attribute attribute, XmlResourceParser attributes, Resources resources) {
        String parameterValue = attributes.getAttributeValue(Constants.CUSTOM_NAMESPACE, attribute.value());
        if (parameterValue != null) {
            int id = resources.getIdentifier(parameterValue, "dimen", Constants.DrawablesPackage);
            if (id == 0) return -1;
            return resources.getDimension(id);
        }
        return -1;
    }

    public static float getValue(Attribute attribute, XmlResourceParser attributes, Context context) {
        return getValue(attribute, attributes, ApkResourcesWrapper.getInstance(context).getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE));
    }

    public static void setTextSize(TextView textView, XmlResourceParser attributes, Context context) {
        float textSize = getValue(Attribute.TEXT_SIZE, attributes, context);
        if (textSize >= 0) {
            // getDimension already returns pixels, so the unit is PX to avoid scaling by the font
            // size a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    public static void setHeight(View view, XmlResourceParser attributes, Context context) {
        float height = getValue(Attribute.HEIGHT, attributes, context);
        if (height >= 0) {
            // The view must already have layout params; the existing object is changed in place
            // and setLayoutParams is not called.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = Math.round(height);
        }
    }

    public static void setWidth(View view, XmlResourceParser attributes, Context context) {
        float width = getValue(Attribute.WIDTH, attributes, context);
        if (width >= 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = Math.round(width);
        }
    }

    public enum Attribute {

        HEIGHT("dimen_heights"),
        WIDTH("dimen_width"),
        TEXT_SIZE("dimen_textSize"),
        ;

        private final String value;

        Attribute(String s) {
            this.value = s;
        }

        public String value() {
            return value;
        }
    }
}
