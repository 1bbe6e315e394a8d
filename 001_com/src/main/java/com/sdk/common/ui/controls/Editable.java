package com.sdk.common.ui.controls;

/**
 * Editable consists a number of object that can accept a specific types of data from user
 */
public interface Editable extends DynamicUIControl {

    /**
     * AMOUNT yields whole cents, so 12.50 entered arrives as "1250". AMOUNT_MANUAL_DOT keeps a
     * typed separator.
     */
    enum Mode {
        // Screen digital keyboard
        PIN,
        // Received amount as an integer number (number of cents)
        AMOUNT,
        // Amount with separator
        AMOUNT_MANUAL_DOT,
        // Alphanumeric (Unicode)
        TEXT,
        // Numeric (numeric with non digital characters, eg phone number)
        NUM,
        // Hide input text
        PASSWORD
    }

    boolean isValid();

    /**
     * Returns the data retrieved from the interface field
     *
     * @return String data
     */
    String getData();
}
