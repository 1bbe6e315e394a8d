/*
 * Builds a button from layout XML attributes. parse hides the button when the options name a
 * control type other than BUTTON or STATIC; otherwise it wires up normal and pressed images and a
 * click code. Images are looked up by name in the shared ResourceManager cache and otherwise
 * loaded from the com.torrovik.svg_res drawable resources, which each view fetches once. A touch
 * listener swaps in the selected images while the button is pressed, and each click sends a
 * FormResult carrying the click code to the Action given through setAction.
 */
package com.torrovik.cardterminal.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.Action;
import com.sdk.common.ui.controls.Actionable;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

public class DynamicImageButton extends AppCompatImageButton implements DynamicUIControl, Actionable {

    private static final String CONTROL_TYPE = "BUTTON";
    private static final String STATIC_CONTROL_TYPE = "STATIC";

    private static final String BACKGROUND_KEY_XML = "button_external_vectorBG";
    private static final String BACKGROUND_SELECTED_KEY_XML = "button_external_selected_vectorBG";
    private static final String ICON_KEY_XML = "button_external_vectorIcon";
    private static final String ICON_SELECTED_KEY_XML = "button_external_selected_vectorIcon";
    private static final String CLICK_CODE_KEY = "button_click_code";

    protected String viewId;
    /**
     * Can be set before or after parse, because the click listener reads it at click time. A click
     * with no action does nothing.
     */
    protected Action action;
    /**
     * Drawable resources of the external package, fetched lazily by getDrawableResources.
     */
    private  Resources drawableResources = null;

    public DynamicImageButton(Context context) {
        super(context);
    }

    public DynamicImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // Null options count as a button, so the view gets fully set up. A hidden control gets no
        // images and no listeners.
        if (options != null && !CONTROL_TYPE.equals(options.getControlType()) && !STATIC_CONTROL_TYPE.equals(options.getControlType())) {
            this.setVisibility(View.INVISIBLE);
        } else {
            initUI(parser);
            initButton(parser);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void initUI(XmlResourceParser parser) {
        // Any of these attributes may be missing. setBackground and setIcon skip null names, so
        // with no selected image the normal one keeps showing while pressed.
        final String iconName = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, ICON_KEY_XML);
        final String iconSelectedName = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, ICON_SELECTED_KEY_XML);
        final String backgroundNameXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY_XML);
        final String backgroundSelectedNameXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_SELECTED_KEY_XML);

        setBackground(backgroundNameXml);
        setIcon(iconName);

        // Down shows the selected images and up or cancel restores the normal ones. Returning false lets the
        // click listener still receive the event.
        this.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setBackground(backgroundSelectedNameXml);
                    setIcon(iconSelectedName);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setBackground(backgroundNameXml);
                    setIcon(iconName);
                    break;
            }
            return false;
        });
    }

    private void initButton(XmlResourceParser parser) {
        // The code is read once here and captured by the listener. It is sent as the third
        // FormResult argument, with the first two left empty.
        final String code = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, CLICK_CODE_KEY);

        this.setOnClickListener(view -> {
            if (action != null) {
                action.action(new FormResult("", "", code));
            }
        });
        // dimen_heights names a dimen resource in com.torrovik.svg_res. When the attribute is
        // absent, getDimenValue returns -1 and the layout height is left alone; otherwise the
        // value is rounded to whole pixels and written into the existing layout params.
        float height = getDimenValue("dimen_heights", parser);
        if (height >= 0) {
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            layoutParams.height = Math.round(height);
        }
    }

    private void setBackground(String imageName) {
        if (imageName == null) {
            return;
        }
        setBackground(getDrawable(imageName));
    }

    private void setIcon(String iconName) {
        if (iconName == null) {
            return;
        }
        setImageDrawable(getDrawable(iconName));
    }

    /**
     * Checks the cache first, then looks the name up in the external drawable resources. The
     * result is cached even when null, and the cache is shared with other views that use the same
     * names.
     */
    private Drawable getDrawable(String imageName) {
        Drawable image;
        if (ResourceManager.getInstance().hasImageDrawable(imageName)) {
            image = ResourceManager.getInstance().getImageDrawable(imageName);
        } else {
            image = Utils.getCurrentDrawable(getDrawableResources(), imageName, "com.torrovik.svg_res");
            ResourceManager.getInstance().updateImageDrawable(imageName, image);
        }
        return image;
    }

    /**
     * Resolves the attribute's value as a dimen name in com.torrovik.svg_res and returns it in
     * pixels through getDimension, with -1 marking a missing attribute.
     */
    private float getDimenValue(String parameterName, XmlResourceParser parser) {
        String parameterValue = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, parameterName);

        if (parameterValue != null) {
            Resources resources = getDrawableResources();
            int id = resources.getIdentifier(parameterValue, "dimen", "com.torrovik.svg_res");
            return resources.getDimension(id);
        }

        return -1;
    }

    /**
     * Fetches the resources once and reuses them for every later lookup made by this view.
     */
    private Resources getDrawableResources() {
        if(this.drawableResources == null){
            drawableResources = ApkResourcesWrapper.getInstance(getContext()).getResource( ApkResourcesWrapper.ResourcesType.DRAWABLE);
        }
        return this.drawableResources;
    }
}
