/*
 * Keeps one process-wide cache of typefaces, drawables and bitmaps, each in its own
 * ConcurrentHashMap keyed by name, so callers on different threads can check, store and fetch
 * loaded resources; clear empties all three maps.
 */
package com.sdk.common.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.concurrent.ConcurrentHashMap;

public class ResourceManager {
    private ConcurrentHashMap<String, Typeface> typefaces = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Drawable> imagesDrawable = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Bitmap> imagesBitmap = new ConcurrentHashMap<>();

    private static final ResourceManager ourInstance = new ResourceManager();

    public static ResourceManager getInstance() {
        return ourInstance;
    }

    private ResourceManager() {
    }

    /**
     * A has check followed by a get is two separate map calls, so an entry can be added or cleared
     * between them and the get may still return null.
     */
    public boolean hasTypeface(final String key) {
        return typefaces.containsKey(key);
    }

    /**
     * ConcurrentHashMap rejects null values, so a null resource is ignored and any earlier entry
     * for the key is kept.
     */
    public void updateTypeface(final String key, final Typeface typeface) {
        if (typeface != null) {
            typefaces.put(key, typeface);
        }
    }

    public Typeface getTypeface(final String key) {
        return typefaces.get(key);
    }

    public boolean hasImageDrawable(final String key) {
        return imagesDrawable.containsKey(key);
    }

    public void updateImageDrawable(final String key, final Drawable image) {
        if (image != null) {
            imagesDrawable.put(key, image);
        }
    }

    public Bitmap getImageBitmap(final String key) {
        return imagesBitmap.get(key);
    }

    public boolean hasImageBitmap(final String key) {
        return imagesBitmap.containsKey(key);
    }

    public void updateImageBitmap(final String key, final Bitmap image) {
        if (image != null) {
            imagesBitmap.put(key, image);
        }
    }

    public Drawable getImageDrawable(final String key) {
        return imagesDrawable.get(key);
    }

    public void clear() {
        typefaces.clear();
        imagesDrawable.clear();
        imagesBitmap.clear();
    }
}
