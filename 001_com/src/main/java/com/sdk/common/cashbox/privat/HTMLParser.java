/*
 * Turns a small HTML-like markup string into plain text. It walks the markup with an XmlPullParser
 * and groups the content into Line objects. parse keeps one current Line and a flag that says
 * whether that Line is already in the output list. A p, br or img start tag opens a fresh Line, b,
 * i and font either open the first Line or restyle the current one, and text events append text
 * blocks to whichever Line is current. A State stack is pushed and popped alongside the tags, but
 * its contents never change the output. Once the document ends, each Line renders itself through
 * buildLine with the given Context, and the results are joined.
 */
package com.sdk.common.cashbox.privat;

import android.content.Context;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.messages.aria.entities.Line;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HTMLParser {

    private static final String B1_TAG = "b1";
    private static final String B6_TAG = "b6";

    private static final String P_TAG = "p";

    private static final String B_TAG = "b";
    private static final String I_TAG = "i";

    private static final String SMALL_TAG = "small";
    private static final String SUB_TAG = "sub";
    private static final String SUP_TAG = "sup";

    private static final String HR_TAG = "hr";
    private static final String BR_TAG = "br";

    private static final String UL_TAG = "ul";
    private static final String LI_TAG = "li";

    private static final String FONT_TAG = "font";
    private static final String IMG_TAG = "img";

    private static final String ALIGN_KEY = "align";
    private static final String SIZE_KEY = "size";

    private static final String WIDTH_KEY = "width";
    private static final String HEIGHT_KEY = "height";
    private static final String SRC_KEY = "src";

    private static final String TAG = HTMLParser.class.getCanonicalName();

    /**
     * Throws XmlPullParserException for markup the parser rejects and IOException from the reader.
     * The result always ends with five CRLF pairs, so empty input, or input with text but no tags,
     * yields just those ten characters.
     */
    public static String parse(String html, Context context) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        // Relaxed mode lets the parser accept markup that is not well-formed XML. If the
        // implementation does not support the feature, setFeature throws XmlPullParserException.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        parser.setInput(new StringReader(html));

        List<Line> lines = new ArrayList<>();
        // Stays null until the first p, br, img, b, i or font start tag, and text seen before then
        // is dropped.
        Line currentLine = null;
        Stack<State> states = new Stack<>();
        // True while no Line is pending, meaning either no Line exists yet or currentLine is
        // already in lines. Every place that sets it false also assigns a non-null Line, so the
        // final flush never adds null.
        boolean currentLineWasAdd = true;
        // The current event is inspected first and parser.next() at the bottom advances, so
        // START_DOCUMENT is handled once before any tag.
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_DOCUMENT:
                    Logger.instance().d(TAG, "START_DOCUMENT");
                    break;
                case XmlPullParser.START_TAG:
                    Logger.instance().d(TAG, "START_TAG: name = " + parser.getName() + ", depth = " + parser.getDepth() + ", attrCount = " + parser.getAttributeCount());
                    if (currentLine == null && (isBTag(parser) || isITag(parser) || isFontTag(parser))) {
                        // Markup that opens with b, i or font starts the first line there.
                        currentLine = new Line();
                        currentLineWasAdd = false;
                    }
                    // Names are compared case-sensitively against lowercase literals. A tag such
                    // as <B> or <P> falls through every branch here and in END_TAG, so it pushes
                    // and pops nothing.
                    if (isH1H6Tag(parser)) {
                        // Text inside b1 or b6 still lands in the current Line, because TEXT
                        // handling never looks at the stack.
                        states.push(State.IGNORED);
                    } else if (isPTag(parser)) {
                        // Commits the pending Line before replacing it. When the flag is true, the
                        // old Line is either already in lines or null.
                        if (!currentLineWasAdd) {
                            lines.add(currentLine);
                        }
                        states.push(State.PARAGRAPHS);
                        currentLine = new Line();
                        currentLineWasAdd = false;
                        parsePTag(parser, currentLine);
                        // The push and pop happen at once, and p has no END_TAG branch, so a
                        // closing p changes nothing. The paragraph's Line stays pending until the
                        // next p, br or img, a closing b, i, font or img, or the end of the
                        // document.
                        popStack(states);
                    } else if (isBTag(parser)) {
                        states.push(State.BOLD);
                        // If the current Line was already committed, b restyles that same object.
                        // Because lines holds references, the bold flag and any later text still
                        // reach it in the output.
                        parseBTag(parser, currentLine);
                    } else if (isITag(parser)) {
                        // i pushes the same state and sets the same bold flag as b.
                        states.push(State.BOLD);
                        parseITag(parser, currentLine);
                    } else if (isSmallTag(parser)) {
                        states.push(State.IGNORED);
                    } else if (isSubTag(parser)) {
                        states.push(State.IGNORED);
                    } else if (isSupTag(parser)) {
                        states.push(State.IGNORED);
                    } else if (isHRTag(parser)) {
                        states.push(State.IGNORED);
                    } else if (isBRTag(parser)) {
                        if (!currentLineWasAdd) {
                            lines.add(currentLine);
                        }
                        states.push(State.PARAGRAPHS);
                        currentLine = new Line();
                        currentLineWasAdd = false;
                        parseBRTag(parser, currentLine);
                        lines.add(currentLine);
                        currentLineWasAdd = true;
                        popStack(states);
                    } else if (isULTag(parser)) {
                        states.push(State.IGNORED);
                    } else if (isLITag(parser)) {
                        states.push(State.IGNORED);
                    } else if (isFontTag(parser)) {
                        states.push(State.FONT);
                        parseFontTag(parser, currentLine);
                    } else if (isImgTag(parser)) {
                        if (!currentLineWasAdd) {
                            lines.add(currentLine);
                        }
                        states.push(State.IMAGE);
                        currentLine = new Line();
                        currentLineWasAdd = false;
                        parseImageTag(parser, currentLine);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    Logger.instance().d(TAG, "END_TAG: name = " + parser.getName());
                    if (isH1H6Tag(parser)) {
                        popStack(states);
                    } else if (isBTag(parser)) {
                        // Each closing b, i, font or img commits the current Line once. A second
                        // closing tag finds the flag true and adds nothing.
                        if (currentLine != null && !currentLineWasAdd) {
                            lines.add(currentLine);
                            currentLineWasAdd = true;
                        }
                        popStack(states);
                    } else if (isITag(parser)) {
                        if (currentLine != null && !currentLineWasAdd) {
                            lines.add(currentLine);
                            currentLineWasAdd = true;
                        }
                        popStack(states);
                    } else if (isSmallTag(parser)) {
                        popStack(states);
                    } else if (isSubTag(parser)) {
                        popStack(states);
                    } else if (isSupTag(parser)) {
                        popStack(states);
                    } else if (isULTag(parser)) {
                        popStack(states);
                    } else if (isLITag(parser)) {
                        popStack(states);
                    } else if (isFontTag(parser)) {
                        if (currentLine != null && !currentLineWasAdd) {
                            lines.add(currentLine);
                            currentLineWasAdd = true;
                        }
                        popStack(states);
                    } else if (isImgTag(parser)) {
                        if (currentLine != null && !currentLineWasAdd) {
                            lines.add(currentLine);
                            currentLineWasAdd = true;
                        }
                        popStack(states);
                    }
                    break;
                case XmlPullParser.TEXT:
                    Logger.instance().d(TAG, "text = " + parser.getText());
                    String text = parser.getText();
                    // Whitespace between tags also arrives as TEXT from next(), so it is appended
                    // verbatim to the current Line.
                    if (text != null) {
                        if (currentLine != null) {
                            currentLine.addTextBlock(new Line.TextBlock(text, Line.TextBlock.Type.TEXT));
                        }
                    }
                    break;
                default:
                    break;
            }
            parser.next();
        }
        // Flushes a Line still pending at the end, for example a paragraph whose closing p was
        // ignored.
        if (!currentLineWasAdd) {
            lines.add(currentLine);
        }

        Logger.instance().d(TAG, "END_DOCUMENT");

        StringBuilder stringBuilder = new StringBuilder();
        // Lines render in list order. A Line added once contributes once, including any changes
        // made to it after it was added.
        for (Line line : lines) {
            stringBuilder.append(line.buildLine(context));
        }
        // The five CRLF pairs are appended unconditionally, after the last Line's output.
        stringBuilder.append("\r\n");
        stringBuilder.append("\r\n");
        stringBuilder.append("\r\n");
        stringBuilder.append("\r\n");
        stringBuilder.append("\r\n");
        return stringBuilder.toString();
    }

    /**
     * Matches only the literal names b1 and b6. getName is non-null here because these checks run
     * only on START_TAG or END_TAG events.
     */
    private static boolean isH1H6Tag(XmlPullParser parser) {
        String startTag = parser.getName();
        return startTag.equals(B1_TAG) || startTag.equals(B6_TAG);
    }

    private static boolean isPTag(XmlPullParser parser) {
        String startTag = parser.getName();
        return startTag.equals(P_TAG);
    }

    private static boolean isBTag(XmlPullParser parser) {
        String startTag = parser.getName();
        return startTag.equals(B_TAG);
    }

    private static boolean isITag(XmlPullParser parser) {
        String startTag = parser.getName();
        return startTag.equals(I_TAG);
    }

    private static boolean isSmallTag(XmlPullParser parser) {
        String startTag = parser.getName();
        return startTag.equals(SMALL_TAG);
    }

    private static boolean isSubTag(XmlPullParser parser) {
        String startTag = parser.getName();
        return startTag.equals(SUB_TAG);
    }

    private static boolean isSupTag(XmlPullParser parser) {
        String startTag = parser.getName();
        return startTag.equals(SUP_TAG);
    }

    private static boolean isHRTag(XmlPullParser parser) {
        String startTag = parser.getName();
        return startTag.equals(HR_TAG);
    }

    private static boolean isBRTag(XmlPullParser parser) {
        String startTag = parser.getName();
        return startTag.equals(BR_TAG);
    }

    private static boolean isULTag(XmlPullParser parser) {
        String startTag = parser.getName();
        return startTag.equals(UL_TAG);
    }

    private static boolean isLITag(XmlPullParser parser) {
        String startTag = parser.getName();
        return startTag.equals(LI_TAG);
    }

    private static boolean isFontTag(XmlPullParser parser) {
        String startTag = parser.getName();
        return startTag.equals(FONT_TAG);
    }

    private static boolean isImgTag(XmlPullParser parser) {
        String startTag = parser.getName();
        return startTag.equals(IMG_TAG);
    }

    /**
     * Only align is honoured on p. When align appears twice, the last value read wins.
     */
    private static void parsePTag(XmlPullParser parser, Line currentLine) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            checkAlign(parser.getAttributeName(i), parser.getAttributeValue(i), currentLine);
        }
    }

    /**
     * currentLine is never null here, because parse creates a Line for a b tag when none exists
     * yet.
     */
    private static void parseBTag(XmlPullParser parser, Line currentLine){
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            checkAlign(parser.getAttributeName(i), parser.getAttributeValue(i), currentLine);
        }
        currentLine.isBold = true;
    }

    private static void parseBRTag(XmlPullParser parser, Line currentLine){
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            checkAlign(parser.getAttributeName(i), parser.getAttributeValue(i), currentLine);
        }
    }

    private static void parseITag(XmlPullParser parser, Line currentLine){
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            checkAlign(parser.getAttributeName(i), parser.getAttributeValue(i), currentLine);
        }
        currentLine.isBold = true;
    }

    /**
     * Every attribute is offered to both checks, so align and size are picked up in any order.
     */
    private static void parseFontTag(XmlPullParser parser, Line currentLine) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            checkAlign(parser.getAttributeName(i), parser.getAttributeValue(i), currentLine);
            checkSize(parser.getAttributeName(i), parser.getAttributeValue(i), currentLine);
        }
    }

    /**
     * A new Image replaces any earlier one before attributes are read, so the width, height and
     * src checks below can assume image is non-null.
     */
    private static void parseImageTag(XmlPullParser parser, Line currentLine) {
        currentLine.image = new Line.Image();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            checkAlign(parser.getAttributeName(i), parser.getAttributeValue(i), currentLine);
            checkWeight(parser.getAttributeName(i), parser.getAttributeValue(i), currentLine);
            checkHeight(parser.getAttributeName(i), parser.getAttributeValue(i), currentLine);
            checkSrc(parser.getAttributeName(i), parser.getAttributeValue(i), currentLine);
        }
    }

    /**
     * Stores the width value on the image as its raw string. Any other attribute name leaves the
     * image unchanged.
     */
    private static void checkWeight(String attributeName, String attributeValue, Line currentLine) {
        if (attributeName.equals(WIDTH_KEY)) {
            if (attributeValue != null) {
                currentLine.image.setWidth(attributeValue);
                return;
            }
        }
    }

    private static void checkHeight(String attributeName, String attributeValue, Line currentLine) {
        if (attributeName.equals(HEIGHT_KEY)) {
            if (attributeValue != null) {
                currentLine.image.setHeight(attributeValue);
                return;
            }
        }
    }

    private static void checkSrc(String attributeName, String attributeValue, Line currentLine) {
        if (attributeName.equals(SRC_KEY)) {
            if (attributeValue != null) {
                currentLine.image.setSrc(attributeValue);
                return;
            }
        }
    }

    /**
     * Forwards the raw align string. How that string maps to an alignment is left to
     * Line.Align.get.
     */
    private static void checkAlign(String attributeName, String attributeValue, Line currentLine) {
        if (attributeName.equals(ALIGN_KEY)) {
            if (attributeValue != null) {
                currentLine.align = Line.Align.get(attributeValue);
                return;
            }
        }
    }

    /**
     * Used only for font tags, so a size attribute on p, b, i or img has no effect.
     */
    private static void checkSize(String attributeName, String attributeValue, Line currentLine) {
        if (attributeName.equals(SIZE_KEY)) {
            if (attributeValue != null) {
                currentLine.size = Line.Size.get(attributeValue);
                return;
            }
        }
    }

    /**
     * pop runs outside the try, so an end tag met while the stack is empty throws
     * EmptyStackException out of parse. The peek only looks at the new top, and its empty-stack
     * exception is discarded.
     */
    private static void popStack(Stack<State> states) {
        states.pop();
        try {
            states.peek();
        } catch (Exception e) {
        }
    }

    /**
     * One value is pushed per handled start tag in parse. The value itself is never used to decide
     * what to emit.
     */
    enum State {
        BOLD,
        PARAGRAPHS,
        FONT,
        IMAGE,
        IGNORED
    }
}
