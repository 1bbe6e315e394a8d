// Stand-in: Topwise print template; draws its text lines into a bitmap and remembers the text of each bitmap.
package com.topwise.cloudpos.aidl.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class PrintTemplate {
    private static final PrintTemplate instance = new PrintTemplate();
    private static final Map<Bitmap, String> texts = new WeakHashMap<>();
    private final List<TextUnit> units = new ArrayList<>();
    private Typeface typeface;

    public static PrintTemplate getInstance() {
        return instance;
    }

    public void init(Context context, Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void clear() {
        units.clear();
    }

    public void add(TextUnit unit) {
        units.add(unit);
    }

    public Bitmap getPrintBitmap() {
        int height = 1;
        for (TextUnit unit : units) height += unit.fontSize + 2;
        Bitmap bitmap = Bitmap.createBitmap(384, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        StringBuilder text = new StringBuilder();
        int y = 0;
        for (TextUnit unit : units) {
            paint.setTextSize(unit.fontSize);
            y += unit.fontSize + 2;
            // Every line is drawn at x 0, so this stub ignores each unit's Align, which the
            // Topwise template uses to place the text.
            canvas.drawText(unit.text, 0, y, paint);
            text.append(unit.text).append('\n');
        }
        synchronized (texts) {
            texts.put(bitmap, text.toString());
        }
        return bitmap;
    }

    static String textOf(Bitmap bitmap) {
        synchronized (texts) {
            return texts.get(bitmap);
        }
    }
}
