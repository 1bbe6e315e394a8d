// Stand-in: Topwise print template text line.
package com.topwise.cloudpos.aidl.printer;

public class TextUnit {
    final String text;
    final int fontSize;
    final Align align;

    public TextUnit(String text, int fontSize, Align align) {
        this.text = text;
        this.fontSize = fontSize;
        this.align = align;
    }
}
