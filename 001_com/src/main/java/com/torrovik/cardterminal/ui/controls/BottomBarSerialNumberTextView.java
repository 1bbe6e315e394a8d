/*
 * Shows the terminal's serial number, taken from the AbstractTerminal singleton, as "SN: <number>"
 * in a layout-driven text view. parse sets the text, then an optional custom font named by a
 * layout attribute and loaded from the "conffiles" directory, then the text size through
 * DimenUtils. A font is looked up in ResourceManager by name first and handed to it after a load.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.entities.Option;
import com.sdk.common.error.code.DesktopErrorCode;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.DimenUtils;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.controls.DynamicUIControl;

public class BottomBarSerialNumberTextView extends AppCompatTextView implements DynamicUIControl {

    private final String TAG = BottomBarSerialNumberTextView.class.getName();
    protected String viewId;

    private static final String FONT_KEY = "text_font_custom";

    public BottomBarSerialNumberTextView(Context context) {
        super(context);
    }

    public BottomBarSerialNumberTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarSerialNumberTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        viewId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // The serial fills the single positional slot, so a serial "A1234" is shown as "SN:
        // A1234".
        setText(String.format("SN: %1$s", AbstractTerminal.getInstance().getSN()));
        setFont(parser);
        DimenUtils.setTextSize(this, parser, getContext());

    }

    /**
     * A null parser, or a missing or empty font attribute, leaves the current typeface untouched.
     */
    private void setFont(XmlResourceParser parser) {
        if (parser == null) {
            return;
        }
        String fontName = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, FONT_KEY);
        if (fontName != null && !fontName.isEmpty()) {
            if (ResourceManager.getInstance().hasTypeface(fontName)) {
                // Passing the current style keeps any bold or italic already set on the view.
                setTypeface(ResourceManager.getInstance().getTypeface(fontName), getTypeface().getStyle());
            } else {
                try {
                    // Typeface.createFromFile throws a RuntimeException when the file cannot be
                    // read as a font. That case is logged by the catch below and nothing is handed
                    // to ResourceManager, so a later parse tries the file again.
                    Typeface typeface = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", fontName));
                    ResourceManager.getInstance().updateTypeface(fontName, typeface);
                    if (typeface != null) {
                        setTypeface(typeface, getTypeface().getStyle());
                    } else {
                        Logger.instance().w(TAG, DesktopErrorCode.ERROR_FONT_NOT_FOUND + "not found font: " + fontName);
                    }
                }catch (RuntimeException npe){
                    Logger.instance().w(TAG, DesktopErrorCode.ERROR_FONT_NOT_FOUND + " = " + Log.getStackTraceString(npe));
                }
            }
        }
    }
}
