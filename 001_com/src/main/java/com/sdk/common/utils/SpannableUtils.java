/*
 * Appends a bold label and then a text to a SpannableStringBuilder. Each part gets its own indent,
 * and the label is shrunk as its tab level grows.
 */
package com.sdk.common.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

public class SpannableUtils {
    public static void add(SpannableStringBuilder builder, String label, boolean labelToNewLine, int labelTab, String text, int textTab, int newLines) {
        final float TAB_STEP = .1f;

        // The label span covers the label plus its trailing newline or space. The exclusive flags
        // keep text added later at the edges out of the span.
        int start = builder.length();
        builder.append(label);
        if (labelToNewLine)
            builder.append("\n");
        else {
            if (label != null && !label.isEmpty())
                builder.append(" ");
        }
        // Each tab level shrinks the label by 10%, with a floor of 50%. For example, labelTab 3
        // gives 0.7, and labelTab 6 gives 0.4, which is raised to 0.5.
        float relSize = 1.0f - labelTab * TAB_STEP;
        if (relSize < 0.5f) {
            relSize = 0.5f;
        }
        int end = builder.length();
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(relSize), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(
                new LeadingMarginSpan.Standard(labelTab * 30), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The text span includes the trailing newlines. Both indents are 30 units per tab level,
        // so textTab 2 indents by 60.
        start = builder.length();
        builder.append(text);
        for (int nl = 0; nl < newLines; ++nl) {
            builder.append("\n");
        }
        end = builder.length();
        builder.setSpan(
                new LeadingMarginSpan.Standard(textTab * 30), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
