/*
 * Turns a text view into a keypad-driven input field. parse reads an edit mask such as AMOUNT_2_1
 * or PIN_4_6 from the options and picks a Mode, a dot style and length limits from it, then
 * applies the background, font and size attributes from the layout XML. Callers then feed keys
 * through addSymbol, removeLastSymbol and clearSymbols, which update a separate buffer for each
 * mode and redraw the text. getData returns the buffer's raw value, encrypted and Base64-encoded
 * when the options carry a secure value, and isValid checks that value against the limits. parse
 * has to run before any amount input, since both amount paths index limitLength.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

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

public class DynamicEditableTextView extends AppCompatTextView implements Editable {

    /**
     * Enumeration that describes the {@link DynamicEditableTextView} amount mode
     */
    public enum AmountMode {

        /**
         * The dot is entered manually by the user
         */
        MANUAL_DOT,
        /**
         * The dot is shown at a fixed position given by the exponent
         */
        SHOW_DOT,
        /**
         * No dot is shown
         */
        HIDE_DOT
    }

    private static final String BACKGROUND_KEY = "edit_external_customBG";
    private static final String BACKGROUND_KEY_XML = "edit_external_vectorBG";
    private static final String FONT_KEY = "text_font_custom";

    private String TAG = DynamicEditableTextView.class.getCanonicalName();

    /**
     * Identifier given through setId; this class stores it but does not read it.
     */
    protected String viewId;
    /**
     * The AMOUNT default stays in place when parse gets no options or no mask.
     */
    private Mode mode = Mode.AMOUNT;

    /**
     * Amount digits held as one number in AMOUNT mode, capped at twelve digits. The dot is only
     * added when drawing, so 12345 with exponent 2 shows as 123.45 while getData returns 12345.
     */
    private long displayNumber = 0;
    /**
     * Real PIN digits; the view itself only ever shows one asterisk per digit.
     */
    private String displayPin = "";
    private String displayText = "";
    private String displayNumText = "";
    /**
     * Typed text in AMOUNT_MANUAL_DOT mode with the dot included, for example 12.5.
     */
    private String displayAmountText = "";
    private AmountMode amountMode = AmountMode.SHOW_DOT;
    /**
     * Set by parse when the options carry a secure value. getData then encrypts, and isValid turns
     * it off for a moment to read the plain value.
     */
    private boolean needEncrypt = false;

    /**
     * For both amount modes this is a single element holding the exponent, meaning the digits
     * after the dot, with 2 used when the mask gives none. Other modes get {min, max} lengths, or
     * null when the mask carries no numbers.
     */
    private int[] limitLength = null;

    /**
     * Constructor
     *
     * @param context Application context
     */
    public DynamicEditableTextView(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context Application context
     * @param attrs   a set of attributes
     */
    public DynamicEditableTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context  Application context
     * @param attrs    a set of attributes
     * @param defStyle default style reference
     */
    public DynamicEditableTextView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Function to determinate if the view is marked with encryption mode
     *
     * @return true if the view uses encryption, false in otherwise
     */
    public boolean isEncrypted() {
        return needEncrypt;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        if (options != null) {
            String mask = options.getEditMask();

            if (mask != null) {
                // Mode is set first because getDynamicTextLimitLength below branches on it. A bare
                // AMOUNT mask yields MANUAL_DOT and so the AMOUNT_MANUAL_DOT mode, with
                // limitLength {2}.
                setMode(getDynamicTextMode(mask));
                setAmountMode(detectAmountMode(mask));

                if (mode == Mode.AMOUNT && amountMode == AmountMode.MANUAL_DOT) {
                    setMode(Mode.AMOUNT_MANUAL_DOT);
                }

                setLimitLength(getDynamicTextLimitLength(mask));
            }

            // Only the presence of a secure value matters here, not its content.
            if (options.getSecure() != null) {
                needEncrypt = true;
            }
        }

        // The starting text matches what updateDisplayNumber draws for zero. With exponent 2 and
        // SHOW_DOT, %02d formats 0 as 00 and the view shows 0.00; in every other case it shows 0.
        if (mode == Mode.AMOUNT && limitLength != null) {
            int exponent = limitLength[0];
            String text = "0";

            if (exponent > 0 && amountMode == AmountMode.SHOW_DOT) {
                text = "0." + String.format("%0" + exponent + "d", 0);
            }
            setText(text);
        } else if (mode == Mode.AMOUNT_MANUAL_DOT) {
            setText("0");
        }

        String imageName = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY);
        String imageNameXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY_XML);

        // The XML drawable is applied after the file one, so when both attributes are present the
        // XML drawable ends up as the background.
        setBackground(imageName);
        setBackgroundXml(imageNameXml);
        setFont(parser);

        DimenUtils.setHeight(this, parser, getContext());
        DimenUtils.setWidth(this, parser, getContext());
        DimenUtils.setTextSize(this, parser, getContext());

    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public boolean isValid() {
        // A min of 0 and a max of Integer.MAX_VALUE - 1 are the fallbacks when the mask gave no
        // limits.
        int min = 0;
        int max = Integer.MAX_VALUE - 1;
        int length;

        // Every mode except AMOUNT takes this branch, AMOUNT_MANUAL_DOT included. Encryption is
        // switched off so that getData yields the plain value, and the finally block restores the
        // flag even if getData throws.
        if (mode != Mode.AMOUNT) {
            boolean encrypt = needEncrypt;
            needEncrypt = false;
            String plainData;
            try {
                plainData = getData();
            } finally {
                needEncrypt = encrypt;
            }
            // The value must parse as a long and be non-zero. Empty input, all-zero values such as
            // 000, and any text that is not a base-10 long are all invalid.
            try {
                if (Long.parseLong(plainData) == 0) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
            if (limitLength != null && limitLength.length >= 2) {
                min = limitLength[0];
                max = limitLength[1];
            }
            // Length comes from the shown text, so PIN counts its asterisks and AMOUNT_MANUAL_DOT
            // counts the dot as well.
            length = getText().length();
        } else {
            // AMOUNT only caps the digit count at 12. A displayNumber of 0 has length 1, so an
            // untouched amount passes this check.
            max = 12;
            length = String.valueOf(displayNumber).length();
        }

        return (length >= min && length <= max);
    }

    @Override
    public String getData() {
        String dataString;
        if (mode == Mode.AMOUNT) {
            // Amounts come back as plain digits with no dot, and zero gives an empty string.
            dataString = displayNumber == 0 ? "" : String.valueOf(displayNumber);
        } else if (mode == Mode.AMOUNT_MANUAL_DOT) {
            // Manual-dot text becomes minor units by dropping the dot and right-padding with zeros
            // up to exponent digits after it. With exponent 2, 12.5 gives 1250 and 5. gives 500.
            // More digits than the exponent can't occur, because addSymbol refuses them when the
            // exponent is above zero.
            boolean hasDot = hasDotAmount();
            if (hasDot) {
                String valueAfterDot = displayAmountText.split("\\.", 2)[1];
                String valueBeforeDot = displayAmountText.split("\\.", 2)[0];
                dataString = valueBeforeDot + valueAfterDot;
                if (valueAfterDot.length() < limitLength[0]) {
                    int length = dataString.length();
                    while (dataString.length() < length + (limitLength[0] - valueAfterDot.length())) {
                        dataString += "0";
                    }
                }
            } else {
                // With no dot, every typed digit is a whole unit, so exponent zeros are appended:
                // 12 gives 1200, and empty text gives 00 for exponent 2.
                dataString = displayAmountText;
                int length = dataString.length();
                while (dataString.length() < length + (limitLength[0])) {
                    dataString += "0";
                }
            }
        } else if (mode == Mode.PIN) {
            dataString = displayPin;
        } else if (mode == Mode.TEXT) {
            dataString = displayText;
        } else if (mode == Mode.NUM) {
            dataString = displayNumText;
        } else {
            dataString = "";
        }
        DataValue data = new DataValue(dataString);

        // Empty values stay plain. If encryption throws, the exception is printed and an empty
        // string is returned.
        if (needEncrypt && !data.isEmpty()) {
            try {
                // The results of the chained calls are not kept, so the encoded bytes are read
                // back from data itself.
                data.encrypt().addPaddingForBase64().base64();
            } catch (CryptoDeviceException e) {
                e.printStackTrace();
                return "";
            }
        }
        return new String(data.getValue());
    }

    /**
     * Obtains the amount mode of the view.
     *
     * @return the {@link AmountMode} of the view
     */
    public AmountMode getAmountMode() {
        return amountMode;
    }

    /**
     * Sets the amount mode, which can allow different masks for restrict data input.
     * This parameter only applies to the amount mode {@link Mode#AMOUNT}
     * By default the {@link AmountMode#SHOW_DOT} is assigned.
     *
     * @param amountMode specified value for the amount mode field
     */
    public void setAmountMode(AmountMode amountMode) {
        this.amountMode = amountMode;
    }

    /**
     * Appends one key press to the buffer of the current mode and redraws. A press that would
     * break a limit is dropped silently, and the caller gets no signal.
     */
    public void addSymbol(String symbol) {
        if (mode == Mode.AMOUNT) {
            // In AMOUNT mode the symbol must be a digit string, because Integer.parseInt throws on
            // anything else, such as a dot.
            int i = Integer.parseInt(symbol);
            int length = String.valueOf(displayNumber).length();

            // canInput allows at most 12 digits, so a 12-digit amount ignores further keys.
            if (!canInput(length)) {
                return;
            }

            // Shifts the digits left and adds the new one, so 1234 followed by 5 gives 12345.
            // 999999999999 is the twelve-digit ceiling.
            long newNumber = displayNumber * 10;
            newNumber += i;

            if (newNumber > 999999999999L) {
                return;
            }

            displayNumber = newNumber;
            updateDisplayNumber();
        } else if (mode == Mode.AMOUNT_MANUAL_DOT) {
            // hasDot is measured before the new symbol is added, so the dot itself is checked
            // against the 12-character limit. Once a dot exists, the limit grows to 13 to leave
            // room for it.
            boolean hasDot = hasDotAmount();
            if (symbol.equals(".") && hasDot) {
                return;
            }
            String amountText = displayAmountText + symbol;
            String valueAfterDot = "";
            if (!hasDot && amountText.length() > 12 || hasDot && amountText.length() > 13) {
                return;
            }

            if (hasDot) {
                valueAfterDot = amountText.split("\\.", 2)[1];
            }
            // At most exponent digits are accepted after the dot, for example two in 12.34. An
            // exponent of 0 leaves them unlimited.
            int exponent = limitLength[0];
            if (exponent > 0 && valueAfterDot.length() > exponent) {
                return;
            }

            displayAmountText += symbol;
            setText(displayAmountText);
        } else if (mode == Mode.PIN) {
            // PIN, TEXT and NUM take their maximum from limitLength[1] through canInput, so
            // PIN_4_6 allows six digits. Without limits the bound is Integer.MAX_VALUE - 1.
            int length = displayPin.length();
            if (!canInput(length)) {
                return;
            }
            displayPin = displayPin + symbol;
            updateDisplayPin();
        } else if (mode == Mode.TEXT) {
            int length = displayText.length();

            if (!canInput(length)) {
                return;
            }

            displayText = displayText + symbol;
            setText(displayText);
        } else if (mode == Mode.NUM) {
            int length = displayNumText.length();

            if (!canInput(length)) {
                return;
            }

            displayNumText = displayNumText + symbol;
            setText(displayNumText);
        }
    }

    /**
     * Drops the newest key from the current mode's buffer; an empty buffer is left as it is.
     */
    public void removeLastSymbol() {
        if (mode == Mode.AMOUNT) {
            // Integer division removes the last digit, so 12345 becomes 1234 and 0 stays 0.
            displayNumber /= 10;
            updateDisplayNumber();
        } else if (mode == Mode.AMOUNT_MANUAL_DOT) {
            if (displayAmountText.length() > 0) {
                displayAmountText = displayAmountText.substring(0, displayAmountText.length() - 1);
                setText(displayAmountText);
            }
        } else if (mode == Mode.PIN) {
            if (displayPin.length() > 0) {
                displayPin = displayPin.substring(0, displayPin.length() - 1);
            }
            updateDisplayPin();
        } else if (mode == Mode.TEXT) {
            if (displayText.length() > 0) {
                displayText = displayText.substring(0, displayText.length() - 1);
                setText(displayText);
            }
        } else if (mode == Mode.NUM) {
            if (displayNumText.length() > 0) {
                displayNumText = displayNumText.substring(0, displayNumText.length() - 1);
                setText(displayNumText);
            }
        }

    }

    /**
     * Only the AMOUNT, AMOUNT_MANUAL_DOT and PIN buffers are reset; TEXT and NUM keep their
     * contents.
     */
    public void clearSymbols() {
        if (mode == Mode.AMOUNT) {
            displayNumber = 0;
            updateDisplayNumber();
        } else if (mode == Mode.TEXT) {

        } else if (mode == Mode.AMOUNT_MANUAL_DOT) {
            displayAmountText = "";
            setText(displayAmountText);
        } else if (mode == Mode.PIN) {
            displayPin = "";
            updateDisplayPin();
        }
    }

    /**
     * Changing the mode keeps every buffer and does not redraw. Each mode goes on reading its own
     * buffer, and the amount modes still need the limitLength that parse sets.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Reads the dot style from the underscore-separated mask. With two parts or fewer, MODE_0
     * gives HIDE_DOT, and anything else, a bare mode name included, gives MANUAL_DOT. With three
     * or more parts, the second part must be numeric: AMOUNT_2_N or any exponent of 0 gives
     * HIDE_DOT, AMOUNT_2_0 gives MANUAL_DOT, and any other third part, such as AMOUNT_2_1, gives
     * SHOW_DOT.
     */
    private AmountMode detectAmountMode(String mask) {

        // Get if amount has dot
        String[] parts = mask.split("_");
        if (parts.length <= 2) {
            if (parts.length == 2 && parts[1].equals("0")) {
                return AmountMode.HIDE_DOT;
            }
            return AmountMode.MANUAL_DOT;
        }
        String amountModeValue = parts[2];
        AmountMode amountMode;

        int exponent = Integer.parseInt(parts[1]);
        if (exponent == 0 || amountModeValue.equals("N")) {
            amountMode = AmountMode.HIDE_DOT;
        } else if (amountModeValue.equals("0")) {
            amountMode = AmountMode.MANUAL_DOT;
        } else {
            amountMode = AmountMode.SHOW_DOT;
        }

        return amountMode;
    }

    private void setLimitLength(int[] limitLength) {
        this.limitLength = limitLength;
    }

    /**
     * In SHOW_DOT mode, draws displayNumber with the dot placed exponent digits from the right.
     * Short numbers are zero-padded so a whole-unit digit always exists: with exponent 2, the
     * number 5 becomes 005 through %03d and shows as 0.05. HIDE_DOT and an exponent of 0 show the
     * bare digits.
     */
    private void updateDisplayNumber() {
        String displayText = "";
        int exponent = limitLength[0];
        displayText = Long.toString(displayNumber);

        if (exponent > 0 && amountMode == AmountMode.SHOW_DOT) {
            if (displayText.length() <= exponent) {
                displayText = String.format("%0" + (exponent + 1) + "d", displayNumber);
            }
            String beforeDot = displayText.substring(0, displayText.length() - exponent);
            String afterDot = displayText.substring(displayText.length() - exponent);

            setText(beforeDot + "." + afterDot);
        } else {
            setText(displayText);
        }
    }

    /**
     * Shows one asterisk per PIN digit, so the real digits never reach the view's text.
     */
    private void updateDisplayPin() {
        StringBuilder displayText = new StringBuilder();
        for (int i = 0; i < displayPin.length(); i++) {
            displayText.append("*");
        }
        setText(displayText.toString());
    }

    /**
     * True when one more character fits; length is the current size and is incremented before the
     * comparison. AMOUNT is capped at 12, and other modes use limitLength[1] when two limits
     * exist.
     */
    private boolean canInput(int length) {
        int max = Integer.MAX_VALUE - 1;
        length++;
        if (mode != Mode.AMOUNT) {
            if (limitLength != null && limitLength.length >= 2) {
                max = limitLength[1];
            }
        } else {
            max = 12;
        }
        return length <= max;
    }

    /**
     * Builds limitLength from the mask using the mode that is already set. AMOUNT_3_1 gives {3}, a
     * bare AMOUNT gives {2}, PIN_4 gives {4, Integer.MAX_VALUE - 1} and NUM_4_6 gives {4, 6}.
     * Other part counts outside the amount modes give null, and the numeric parts must parse or
     * parseInt throws.
     */
    private int[] getDynamicTextLimitLength(String mask) {
        String[] maskParts = mask.split("_");

        if (mode == Mode.AMOUNT || mode == Mode.AMOUNT_MANUAL_DOT) {
            if (maskParts.length >= 2) {
                return new int[]{Integer.parseInt(maskParts[1])};
            } else {
                return new int[]{2};
            }
        } else if (maskParts.length == 2) {
            return new int[]{Integer.parseInt(maskParts[1]), Integer.MAX_VALUE - 1};
        } else if (maskParts.length == 3) {
            return new int[]{Integer.parseInt(maskParts[1]), Integer.parseInt(maskParts[2])};
        } else {
            return null;
        }
    }

    /**
     * Compares the text before the first underscore with each Mode's toString, case-sensitively.
     * An unknown or empty prefix falls back to AMOUNT.
     */
    private Mode getDynamicTextMode(String mask) {
        String mode = mask.split("_")[0];
        for (Mode textMode : Mode.values()) {
            if (textMode.toString().equals(mode)) {
                return textMode;
            }
        }
        return Mode.AMOUNT;
    }

    private boolean hasDotAmount() {
        return displayAmountText.contains(".");
    }

    /**
     * Loads a background from a file under the resources path through the ResourceManager cache,
     * keyed by name. On a miss, whatever createFromPath returns is cached, null included. The
     * cache is shared with setBackgroundXml, so a name loaded by either method is reused by both.
     */
    private void setBackground(String imageName) {
        Drawable bmImg;

        if (imageName == null) {
            return;
        }

        if (ResourceManager.getInstance().hasImageDrawable(imageName)) {
            bmImg = ResourceManager.getInstance().getImageDrawable(imageName);
            setBackground(bmImg);
        } else {
            bmImg = Drawable.createFromPath(Utils.getResourcesPath(getContext(), imageName));
            ResourceManager.getInstance().updateImageDrawable(imageName, bmImg);
            setBackground(bmImg);
        }
    }
    /**
     * Same cache lookup, but on a miss the name is resolved as a drawable in the
     * com.torrovik.svg_res package, using the drawable resources from ApkResourcesWrapper.
     */
    private void setBackgroundXml(String imageName) {
        Drawable bmImg;

        if (imageName == null) {
            return;
        }

        if (ResourceManager.getInstance().hasImageDrawable(imageName)) {
            bmImg = ResourceManager.getInstance().getImageDrawable(imageName);
            setBackground(bmImg);
        } else {
            bmImg = Utils.getCurrentDrawable(ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE),imageName, "com.torrovik.svg_res");
            ResourceManager.getInstance().updateImageDrawable(imageName, bmImg);
            setBackground(bmImg);
        }
    }

    /**
     * Applies the font named by the text_font_custom attribute while keeping the current
     * typeface's style.
     */
    private void setFont(XmlResourceParser parser) {
        if (parser == null)
            return;

        String fontName = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, FONT_KEY);
        if (fontName == null || fontName.isEmpty())
            return;

        Typeface typeface;

        if (ResourceManager.getInstance().hasTypeface(fontName)) {
            typeface = ResourceManager.getInstance().getTypeface(fontName);
            setTypeface(typeface, getTypeface().getStyle());
        } else {
            // A font missing from the cache is read from the conffiles folder. A RuntimeException
            // leaves null, which is still stored in the cache, and the current typeface stays as
            // it was.
            try {
                typeface = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", fontName));
            } catch (RuntimeException e) {
                typeface = null;
            }
            ResourceManager.getInstance().updateTypeface(fontName, typeface);
            if (typeface != null) {
                setTypeface(typeface, getTypeface().getStyle());
            }
        }
    }

}
