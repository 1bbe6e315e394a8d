package com.torrovik.cardterminal.hal;

/**
 * Pseudo-implementation of the customer display device.
 * Used to hide the absence of a second display and unavailability of the appropriate BaseCustomerScreen interface's method.
 */

public class CustomerScreenEmpty implements BaseCustomerScreen {

    /**
     * Reports zero lines and zero width, so callers laying out text find no space to use.
     */
    @Override
    public byte getNumberOfLines() {
        return 0;
    }

    @Override
    public byte getLineWidth() {
        return 0;
    }

    /**
     * Every display call is accepted and ignored, so code can drive the screen without checking
     * whether one exists.
     */
    @Override
    public void clear() {
        // Do nothing
    }

    @Override
    public void displayTextCP1251(String text) {
        // Do nothing
    }

    @Override
    public void displayTextAtLine(String text, int line) {
        // Do nothing
    }

    @Override
    public void displayBitmap(CustomerScreenMsg msgId, boolean clrScr, int line) {
        // Do nothing
    }

    @Override
    public void clearCustomerScreen() {
        // Do nothing
    }

    @Override
    public void displayWelcomeStr() {
        // Do nothing
    }

    @Override
    public void displayWait() {
        // Do nothing
    }

    @Override
    public void displayEnterCard(String amount) {
        // Do nothing
    }

    @Override
    public void displayEnterPin() {
        // Do nothing
    }

    @Override
    public void displaySuccess() {
        // Do nothing
    }

    @Override
    public void displayDecline() {
        // Do nothing
    }
}
