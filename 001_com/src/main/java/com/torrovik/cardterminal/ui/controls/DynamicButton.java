/*
 * Configures a button from layout attributes and call options: normal and pressed vector
 * backgrounds, a custom font, text, height, text size, and a click code reported through an
 * Action. parse first checks the option's control type and hides the button for any type other
 * than "BUTTON" or "STATIC". Otherwise initUI sets the look and initButton sets the text and click
 * handling. Text is chosen in rising priority: the translated layout text, then the first option
 * parameter's value, then HTML from the formatted_text attribute. Backgrounds and fonts are
 * fetched from ResourceManager by name, and on a miss they are built and handed to it.
 */
package com.torrovik.cardterminal.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.DimenUtils;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.Action;
import com.sdk.common.ui.controls.Actionable;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

import java.util.List;

public class DynamicButton extends AppCompatButton implements DynamicUIControl, Actionable {

    private static final String CONTROL_TYPE = "BUTTON";
    private static final String STATIC_CONTROL_TYPE = "STATIC";

    private static final String BACKGROUND_KEY_XML = "button_external_vectorBG";
    private static final String BACKGROUND_SELECTED_KEY_XML = "button_external_selected_vectorBG";

    private static final String CLICK_CODE_KEY = "button_click_code";

    private static final String FORMATTED_TEXT_KEY = "formatted_text";

    private static final String FONT_KEY = "text_font_custom";

    /**
     * Placed in the first field of the FormResult sent when this button's id contains
     * GO_TO_MENU_CONTROL_ID.
     */
    public static final String GO_TO_MENU = "GO_TO_MENU";
    public static final String GO_TO_MENU_CONTROL_ID = "menu_00";


    protected String viewId;

    protected Action action;
    /**
     * Filled by getDrawableResources on the first background load that misses ResourceManager.
     */
    private Resources drawableResources = null;


    public DynamicButton(Context context) {
        super(context);
    }

    public DynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public void setId(String viewId) {
        this.viewId = viewId;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // Null options pass this check, so a button without options is set up normally.
        if (options != null && !CONTROL_TYPE.equals(options.getControlType()) && !STATIC_CONTROL_TYPE.equals(options.getControlType())) {
            // INVISIBLE, unlike GONE, keeps the button's space in the layout. None of its
            // attributes, listeners or text are applied.
            setVisibility(View.INVISIBLE);
            return;
        }
        initUI(parser);
        initButton(parser, options);
    }


    @SuppressLint("ClickableViewAccessibility")
    protected void initUI(XmlResourceParser parser) {
        String backgroundNameXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY_XML);
        String backgroundSelectedNameXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_SELECTED_KEY_XML);
        // Nothing clears the inflated background first, so when the attribute is missing the
        // inflated background stays.
        setBackground(backgroundNameXml);
        // A press without a pressed name keeps the normal background. Returning false lets the
        // button still handle the touch and fire its click listener.
        setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setBackground(backgroundSelectedNameXml);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setBackground(backgroundNameXml);
                    break;
                default:
                    break;
            }
            return false;
        });
        setFont(parser);
    }

    private void initButton(XmlResourceParser parser, Option options) {
        // Only the first parameter is used; null options or an empty list mean no override.
        List<Option.Params> params = options == null ? null : options.getParams();
        Option.Params param = null;
        if (params != null && params.size() > 0) {
            param = params.get(0);
        }
        if (getText().length() != 0) {
            // The layout text itself is used as the Translator key.
            setText(Translator.getInstance().get(getText().toString()));
        }
        if (param != null) {
            if(param.getValue() != null) {
                if(!param.getValue().isEmpty()) {
                    setText(param.getValue());
                }
            }
        }
        // عون تعيين كود الوظيفة للزر عن الضغط عليه
        String code = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, CLICK_CODE_KEY);
        // The code is read once and captured, so every click reports the same code, and clicks
        // before setAction do nothing. Once an action is set, setId must have run, since contains
        // is called on viewId without a null check. For example, id "menu_00_ok" with code "7"
        // sends FormResult("GO_TO_MENU", "", "7"), while id "ok_btn" sends FormResult("", "",
        // "7").
        setOnClickListener(view1 -> {
            if (null != action) {
                if (viewId.contains(GO_TO_MENU_CONTROL_ID)) {
                    action.action(new FormResult(GO_TO_MENU, "", code));
                } else {
                    action.action(new FormResult("", "", code));
                }
            }
        });

        String formattedText = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, FORMATTED_TEXT_KEY);
        if (formattedText != null && !formattedText.isEmpty()) {
            // All caps is switched off so the HTML text keeps its own letter case.
            setAllCaps(false);
            // The translated string is parsed as HTML and kept spannable so its markup styling
            // shows.
            setText(Html.fromHtml(Translator.getInstance().get(formattedText)), TextView.BufferType.SPANNABLE);
        }
        DimenUtils.setHeight(this, parser, getContext());
        DimenUtils.setTextSize(this, parser, getContext());
    }


    /**
     * A font that fails to load is handed to ResourceManager as null and the method returns,
     * leaving the current typeface. Passing the current style keeps any bold or italic.
     */
    private void setFont(XmlResourceParser parser) {
        if (parser == null) {
            return;
        }
        String fontName = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, FONT_KEY);
        if (fontName != null && !fontName.isEmpty()) {
            if (ResourceManager.getInstance().hasTypeface(fontName)) {
                setTypeface(ResourceManager.getInstance().getTypeface(fontName), getTypeface().getStyle());
            } else {
                Typeface typeface;
                try {
                    typeface = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", fontName));
                } catch (RuntimeException e) {
                    typeface = null;
                }
                ResourceManager.getInstance().updateTypeface(fontName, typeface);
                if (typeface == null) {
                    return;
                }
                setTypeface(typeface, getTypeface().getStyle());
            }
        }
    }

    /**
     * A null name returns at once, leaving the background as it is.
     */
    private void setBackground(String imageName) {
        if (imageName == null) {
            return;
        }
        Drawable image;
        if (ResourceManager.getInstance().hasImageDrawable(imageName)) {
            image = ResourceManager.getInstance().getImageDrawable(imageName);
        } else {
            image = Utils.getCurrentDrawable(getDrawableResources(), imageName, "com.torrovik.svg_res");
            ResourceManager.getInstance().updateImageDrawable(imageName, image);
        }
        // This resolves to View.setBackground(Drawable); a null drawable from the lookup clears
        // the background.
        setBackground(image);
    }

    /**
     * Fetched once and kept in drawableResources, so later misses skip the ApkResourcesWrapper
     * lookup.
     */
    private Resources getDrawableResources() {
        if (drawableResources == null) {
            drawableResources = ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE);
        }
        return drawableResources;
    }
}
