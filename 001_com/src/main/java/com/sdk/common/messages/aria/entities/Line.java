/*
 * Assembles one printer line as a string from a list of text blocks, with an optional leading bold
 * marker and image reference, and pads the free width by repeating FILL blocks. buildLine inserts
 * FILL blocks for the chosen alignment, adds up the TEXT lengths, splits the free width evenly
 * among all FILL blocks and ends the line with CRLF. If an image source is set, its base64 data is
 * turned into a bitmap and written to a file under the app files directory before the image marker
 * is added. Align and Size map lookup strings to their constants through static maps.
 */
package com.sdk.common.messages.aria.entities;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrovik.cardterminal.hal.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

/**
 * One printable line, 32 characters wide, built from TEXT blocks and FILL blocks that take up the
 * free space.
 */
public class Line {
    /**
     * Only TEXT lengths count against this width, so the bold and image markers push a padded line
     * beyond 32 characters.
     */
    private static final int LINE_LENGTH = 32;
    private List<TextBlock> text = new ArrayList<>();
    public boolean isBold = false;
    public boolean multiline = false;
    public Align align = Align.NONE;
    public Size size = Size._3;
    public Image image;

    /**
     * Adds FILL blocks for the alignment to the text list itself, and they stay after the call. If
     * TEXT blocks reach 32 characters or more, they are written without fill.
     */
    public String buildLine(Context context) throws IOException {
        StringBuilder line = new StringBuilder();
        StringBuilder textCounter = new StringBuilder();
        // Multiline lines produce only the line break
        if (!multiline) {

            if (isBold) {
                line.append("!");
            }
            if (image != null && image.getSrc() != null) {
                // Stripping the JPEG data-URL prefix leaves only the base64 payload for the
                // decoder. Any other prefix is passed through unchanged.
                saveSrcToFile(image.getSrc().replace("data:image/jpeg;base64,", ""), context);
                // The image marker comes after any bold marker, so a bold line with an image
                // begins with "!~CHECK.JPG".
                line.append("~CHECK.JPG");
            }
            if (align == Align.CENTER) {
                // CENTER places a FILL block at each end so the free width is split between them,
                // LEFT fills after the text and RIGHT fills before it. A second buildLine call on
                // the same centred Line finds 4 FILL blocks, so "TOTAL" then gets 27 / 4 = 6
                // repeats per fill.
                text.add(0, new TextBlock(" ", TextBlock.Type.FILL));
                text.add(new TextBlock(" ", TextBlock.Type.FILL));
            } else if (align == Align.LEFT) {
                text.add(new TextBlock(" ", TextBlock.Type.FILL));
            } else if (align == Align.RIGHT) {
                text.add(0, new TextBlock(" ", TextBlock.Type.FILL));
            }

            for (TextBlock textBlock : text) {
                if (textBlock.type == TextBlock.Type.TEXT) {
                    // Only TEXT lengths count toward the width. A FILL block's own string is
                    // repeated fillSize times, so a FILL block holding two characters takes twice
                    // its share.
                    textCounter.append(textBlock.text);
                }
            }
            int fillCounter = 0;
            for (TextBlock textBlock : text) {
                if (textBlock.type == TextBlock.Type.FILL) {
                    fillCounter += 1;
                }
            }
            int size = textCounter.length();
            int remainFillSize = (LINE_LENGTH - size);
            // With NONE alignment and no FILL blocks added by the caller, fillCounter is 0,
            // fillSize is never applied, and the TEXT blocks are written as they are.
            if (remainFillSize > 0 || size >= LINE_LENGTH) {
                // Example: "TOTAL" centred gives 2 fills and 27 free characters, so 13 repeats
                // each and a line of 31 characters. The remainder is dropped. Text of 32
                // characters or more gets no fill.
                int fillSize = fillCounter == 0 ? remainFillSize : remainFillSize / fillCounter;

                for (TextBlock textBlock : text) {
                    if (textBlock.type == TextBlock.Type.FILL) {
                        for (int i = 0; i < fillSize; i++) {
                            line.append(textBlock.text);
                        }
                    } else {
                        line.append(textBlock.text);
                    }
                }
            }
        }

        // The CRLF terminator is appended on every path.
        line.append("\r\n");

        return line.toString();
    }

    /**
     * Decodes the payload into a bitmap with BitmapUtils, creates the conffiles folder under the
     * app files directory if it is missing, and overwrites CHECK.JPG there. The stream is closed
     * in the finally block even when compression throws.
     */
    private void saveSrcToFile(String src, Context context) throws IOException {
        Base64.decode(src);
        Bitmap bmp = BitmapUtils.initFromBase64(src);
        final File dir = new File(context.getFilesDir().getAbsolutePath() + "/conffiles/");
        if (!dir.exists()) dir.mkdirs();

        final File f = new File(dir, "CHECK.JPG");
        final FileOutputStream fos = new FileOutputStream(f);
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    public void addTextBlock(TextBlock textBlock) {
        this.text.add(textBlock);
    }

    public static class TextBlock {
        private String text;
        private Type type;

        public TextBlock(String text, Type type) {
            this.text = text;
            this.type = type;
        }

        public String getText() {
            return text;
        }

        public Type getType() {
            return type;
        }

        public static enum Type {
            TEXT,
            FILL
        }
    }

    public static enum Align {
        NONE(""),
        LEFT("left"),
        RIGHT("right"),
        CENTER("center");

        private String value;
        /**
         * The map is built once when the enum loads and is keyed by each constant's string:
         * get("center") returns CENTER, and an unknown or null name returns null.
         */
        private static final Map<String, Align> lookup = new HashMap<>();

        static {
            for (Align align : Align.values()) {
                lookup.put(align.getValue(), align);
            }
        }

        Align(String envUrl) {
            this.value = envUrl;
        }

        public String getValue() {
            return this.value;
        }

        public static Align get(String name) {
            return lookup.get(name);
        }
    }

    public static enum Size {
        _1("1"),
        _2("2"),
        _3("3"),
        _4("4"),
        _5("5"),
        _6("6"),
        _7("7");

        private String value;
        /**
         * Uses the same lookup scheme as Align: get("3") gives _3, and any string outside "1" to
         * "7" gives null.
         */
        private static final Map<String, Size> lookup = new HashMap<>();

        static {
            for (Size size : Size.values()) {
                lookup.put(size.getValue(), size);
            }
        }

        Size(String envUrl) {
            this.value = envUrl;
        }

        public String getValue() {
            return this.value;
        }

        public static Size get(String name) {
            return lookup.get(name);
        }
    }

    /**
     * buildLine reads only src from an Image. Width and height are kept as strings as they were
     * set.
     */
    public static class Image {
        private String width;
        private String height;
        private String src;

        public String getWidth() {
            return width;
        }

        public String getHeight() {
            return height;
        }

        public String getSrc() {
            return src;
        }

        public void setWidth(String width) {
            this.width = width;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public void setSrc(String src) {
            this.src = src;
        }
    }
}
