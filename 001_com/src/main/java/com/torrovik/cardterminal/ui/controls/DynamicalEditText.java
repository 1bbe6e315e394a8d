/*
 * Text input field configured from layout XML and an option's edit mask, which can also encrypt
 * the value it returns. parse sets backgrounds, marks the field for encryption when the option
 * carries a secure setting, and installs a length cap. It also derives the input mode and length
 * limits from the mask, focuses the field and opens the soft keyboard, blocks copy and paste, and
 * applies the font and sizes. getData returns the text, encrypted and Base64-encoded when needed,
 * and isValid checks its length against the same limits.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.DataValue;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.DimenUtils;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.Editable;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

public class DynamicalEditText extends androidx.appcompat.widget.AppCompatEditText implements Editable {

    private static final String BACKGROUND_KEY = "edit_external_customBG";
    private static final String BACKGROUND_KEY_XML = "edit_external_vectorBG";
    private static final String FONT_KEY = "text_font_custom";
    protected String viewId;
    /**
     * Holds the input mode; it is NUM until a mask sets another.
     */
    private Mode mode = Mode.NUM;
    /**
     * Minimum length at index 0 and maximum at index 1, both taken from the edit mask; null means
     * no limits.
     */
    private int[] limitLength = null;
    /**
     * Set once parse sees a secure setting and never cleared afterwards.
     */
    private boolean needEncrypt = false;

    public boolean isEncrypted() {
        return needEncrypt;
    }

    public DynamicalEditText(Context context) {
        super(context);
    }

    public DynamicalEditText(Context context,
                             AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicalEditText(Context context,
                             AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        this.viewId=id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        String imageName=parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY);
        String imageNameXml=parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY_XML);
        // Both backgrounds share one ResourceManager cache keyed by name. The XML background is
        // applied second, so it wins when both attributes are present.
        setBackground(imageName);
        setBackgroundXml(imageNameXml);

        // Only the presence of a secure setting matters; its value is not read.
        if(options != null && options.getSecure()!=null) {
            this.needEncrypt = true;
        }

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(android.text.Editable editable) {
                int max = Integer.MAX_VALUE;
                if (limitLength != null && limitLength.length >= 2) {
                    max = limitLength[1];
                }
                if (editable.length() > max) {
                    editable.delete(editable.length() - 1, editable.length());
                }
            }
        });
        // The mask is MODE, MODE_MIN or MODE_MIN_MAX joined by underscores. "NUM_4_6" gives NUM
        // with 4 to 6 characters, "TEXT_3" gives TEXT with at least 3, and "PASSWORD" gives no
        // limits. Without a mask, setInputType is never called here, so the input type stays as
        // set in the layout.
        if (options != null && options.getEditMask() != null) {
            this.setMode(getDynamicTextMode(options.getEditMask()));
            this.setLimitLength(getDynamicTextLimitLength(options.getEditMask()));
        }

        // Requests focus and forces the soft keyboard open as soon as the field is parsed.
        showKeyboard();
        disableCopyPaste();
        setFont(parser);

        DimenUtils.setHeight(this, parser, getContext());
        DimenUtils.setWidth(this, parser, getContext());
        DimenUtils.setTextSize(this, parser, getContext());
    }

    @Override
    public String getData(){
        DataValue data = new DataValue(getText().toString());
        // Encryption runs only on non-empty data, so empty text is returned unchanged even for a
        // secure field.
        if(needEncrypt && !data.isEmpty()){
            try {
                // Runs the encrypt, padding and Base64 steps on data. If the crypto device throws,
                // an empty string is returned rather than the unencrypted text.
                data.encrypt().addPaddingForBase64().base64();
            } catch (CryptoDeviceException e) {
                e.printStackTrace();
                return "";
            }
        }
        return new String(data.getValue());
    }

    @Override
    public boolean isValid(){
        int min = 0;
        int max = Integer.MAX_VALUE;

        if(limitLength != null && limitLength.length >= 2) {
            min = limitLength[0];
            max = limitLength[1];
        }
        return getText().length() >= min && getText().length() <= max;
    }


    private void disableCopyPaste() {
        // Disable copy and cut options
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        // Disable long hold click
        setLongClickable(false);

        // Disable selection
        setTextIsSelectable(false);
    }

    private void showKeyboard(){
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Maps the mode to an Android input type. PASSWORD combines the text class with the password
     * variation, so typed characters are masked.
     */
    private void setMode(Mode mode) {
        this.mode = mode;
        switch (this.mode) {
            case NUM: {
                setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            }
            case TEXT: {
                setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            }
            case PASSWORD:{
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            }
            default: {
                setInputType(InputType.TYPE_CLASS_TEXT);
            }
            break;
        }
    }

    /**
     * Takes the part before the first underscore and matches it exactly against the Mode names; an
     * unknown or differently cased name falls back to TEXT.
     */
    private Mode getDynamicTextMode(String mask){
        String mode = mask.split("_")[0];
        for(Mode textMode : Mode.values()){
            if(textMode.toString().equals(mode)){
                return textMode;
            }
        }
        return Mode.TEXT;
    }

    /**
     * Two parts give a minimum with no maximum, and three give both; any other count returns null.
     * A non-numeric part makes Integer.parseInt throw NumberFormatException out of parse.
     */
    private int[] getDynamicTextLimitLength(String mask){
        String[] maskParts = mask.split("_");
        if(maskParts.length==2) {
            return new int[]{Integer.parseInt(maskParts[1]), Integer.MAX_VALUE};
        } else if(maskParts.length==3) {
            return new int[]{Integer.parseInt(maskParts[1]), Integer.parseInt(maskParts[2])};
        }
        return null;
    }

    private void setLimitLength(int[] limitLength){
        this.limitLength = limitLength;
    }

    /**
     * On a cache miss, loads a drawable from a file under the resources path and caches it under
     * its name.
     */
    private void setBackground(String imageName){
        if (imageName != null) {
            if(ResourceManager.getInstance().hasImageDrawable(imageName))
                setBackground(ResourceManager.getInstance().getImageDrawable(imageName));
            else {
                Drawable bmImg = Drawable.createFromPath(Utils.getResourcesPath(getContext(), imageName));
                ResourceManager.getInstance().updateImageDrawable(imageName, bmImg);
                setBackground(bmImg);
            }

        }
    }

    /**
     * Uses the same cache as setBackground, but on a miss the drawable comes from the APK drawable
     * resources.
     */
    private void setBackgroundXml(String imageName){
        if (imageName != null) {
            if(ResourceManager.getInstance().hasImageDrawable(imageName))
                setBackground(ResourceManager.getInstance().getImageDrawable(imageName));
            else {
                Drawable bmImg = Utils.getCurrentDrawable(ApkResourcesWrapper.getInstance(getContext())
                        .getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE), imageName, "com.torrovik.svg_res");
                ResourceManager.getInstance().updateImageDrawable(imageName, bmImg);
                setBackground(bmImg);
            }

        }
    }

    /**
     * Uses the same cache-then-"conffiles" lookup as the text view's font handling. Here a load
     * failure is swallowed and null is passed to updateTypeface. The typeface is applied only when
     * it is non-null, keeping the current style.
     */
    private void setFont(XmlResourceParser parser){
        if (parser == null) return;
        String fontName = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, FONT_KEY);
        if(fontName != null && fontName.isEmpty() == false){
            if(ResourceManager.getInstance().hasTypeface(fontName))
                setTypeface(ResourceManager.getInstance().getTypeface(fontName),getTypeface().getStyle());
            else {
                Typeface typeface;
                try {
                    typeface = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", fontName));
                } catch (RuntimeException e) {
                    typeface = null;
                }
                ResourceManager.getInstance().updateTypeface(fontName, typeface);
                if(typeface != null) {
                    setTypeface(typeface,getTypeface().getStyle());
                }
            }
        }
    }

}
