/*
 * Shows translated text with parameter values substituted, optionally formatted as check-style
 * lines. parse looks up the view's current text in the Translator and replaces "%ID" placeholders
 * with values from the option params. If the result is empty the view is hidden; otherwise the
 * text is set, plain or through formatCheckText, and a custom font is applied. The layout's text
 * size is applied in both cases.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;

import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.error.code.DesktopErrorCode;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.DimenUtils;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.controls.DynamicUIControl;

import java.util.List;

public class DynamicTextView extends androidx.appcompat.widget.AppCompatTextView implements DynamicUIControl {

    private final String TAG = DynamicTextView.class.getName();

    private static final String FONT_KEY = "text_font_custom";


    protected String viewId;
    /**
     * These are line kinds recognised by the first character of each line. In formatCheckText only
     * NORMAL and BOLD lines produce text; IMAGE kinds contribute only a line separator.
     */
    private enum CheckLineState {
        NORMAL,
        BOLD,
        IMAGE,
        IMAGE_BASE64;
    }

    public DynamicTextView(Context context) {
        super(context);
    }

    public DynamicTextView(Context context,
                           @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicTextView(Context context,
                           @Nullable AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        this.viewId=id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // The current text acts as a key into the Translator, and the translation replaces it.
        String text = Translator.getInstance().get(getText().toString());
        List<Option.Params> params = options != null ? options.getParams() : null;

        boolean isCheckText = false;
        // Each param with both an id and a value replaces every "%" + id. isCheckText is
        // reassigned for each such param, so only the last one decides whether the text is
        // formatted. Example: "Total %AMT" with AMT=12.50 gives "Total 12.50".
        if(params!=null && !params.isEmpty() && text.length()!=0 && text.contains("%")) {
            for (Option.Params param : params) {
                if(param.getParamId()!=null && param.getValue()!=null) {
                    isCheckText = param.getParamId().equals("CHECK_VALUE");
                    text =  text.replace("%" + param.getParamId(), param.getValue());
                }
            }
        }

        // An empty result hides the view and skips setting text and font, but the text size below
        // is still applied.
        if (text.isEmpty()) {
            setVisibility(GONE);
        } else {
            // If a "%" remains and there is no "%%" anywhere, the whole text is blanked, so "Pay
            // %AMT" with no AMT param shows nothing. Otherwise each "%%" escape becomes a single
            // "%", so "50%%" becomes "50%".
            if (text.contains("%") && !text.contains("%%")) {
                text = "";
            } else {
                //replace %% in literal "%"
                text = text.replace("%%", "%");
            }
            if (isCheckText) {
                setText(formatCheckText(text));
            } else {
                setText(text);
            }
            setFont(parser);
        }

        DimenUtils.setTextSize(this, parser, getContext());
    }



    /**
     * Applies the font named by the custom attribute while keeping the current style. Typefaces
     * are cached in ResourceManager by name. On a cache miss the font is loaded from the
     * "conffiles" directory, stored in the cache, and applied if loading produced one.
     */
    private void setFont(XmlResourceParser parser){
        if (parser == null) return;
        String fontName = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, FONT_KEY);
        if(fontName != null && fontName.isEmpty() == false) {
                if(ResourceManager.getInstance().hasTypeface(fontName))
                    setTypeface(ResourceManager.getInstance().getTypeface(fontName),getTypeface().getStyle());
                else {
                    try {
                        // Fonts are read from the "conffiles" directory; a missing or unreadable font
                        // here is logged instead of aborting parse.
                        Typeface typeface = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", fontName));
                        ResourceManager.getInstance().updateTypeface(fontName, typeface);
                        if (typeface != null) {
                            setTypeface(typeface, getTypeface().getStyle());
                            Logger.instance().w(TAG, DesktopErrorCode.ERROR_FONT_NOT_FOUND + "not found font: " + fontName);
                        }
                    } catch (RuntimeException e) {
                        Logger.instance().w(TAG, DesktopErrorCode.ERROR_FONT_NOT_FOUND + " = " + Log.getStackTraceString(e));
                    }
                }
        }
    }

    /**
     * Splits on "\r\n" and rebuilds the text line by line; empty lines are dropped and every kept
     * line ends with "\r\n". Example: "#TOTAL\r\n\r\nabc" becomes "TOTAL\r\nabc\r\n", with "TOTAL"
     * in bold.
     */
    private Spannable formatCheckText(String text) {
        final String separator = "\r\n";
        String[] stringsList = text.split(separator, -1);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        for (String stringItem : stringsList) {
            int startFormatPosition = stringBuilder.length();
            if (!stringItem.isEmpty()) {
                CheckLineState state = getCheckStateLine(stringItem);
                switch (state) {
                    case NORMAL:
                        stringBuilder.append(stringItem);
                        break;
                    case BOLD:
                        // Drops the marker character and bolds exactly the remaining characters of
                        // the line, not its separator.
                        String appendString = stringItem.substring(1);
                        stringBuilder.append(appendString);
                        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), startFormatPosition, startFormatPosition + appendString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }
                stringBuilder.append(separator);
            }
        }
        /* TODO Add support to Image type ***/
        return stringBuilder;
    }

    /**
     * Only called with non-empty lines, since charAt(0) would throw on an empty string.
     */
    private CheckLineState getCheckStateLine(String line){
        switch (line.charAt(0)){
            case '#':
            case '!':
            case '&':
                return CheckLineState.BOLD;
            case '$':
                return CheckLineState.IMAGE_BASE64;
            case '~':
                return CheckLineState.IMAGE;
            default:
                return CheckLineState.NORMAL;
        }
    }
}
