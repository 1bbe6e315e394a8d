/*
 * Process-wide entry point to the two APK resource sources, layouts and drawables, chosen by
 * ResourcesType. Callers get the cached Resources through getResource, or the source object itself
 * through getTerminalResource. clear drops both caches, so the next request loads each APK again.
 */
package com.sdk.common.ui.resources;

import android.content.Context;
import android.content.res.Resources;

public class ApkResourcesWrapper {
    public enum ResourcesType {
        LAYOUT,
        DRAWABLE
    }

    private BaseApkResource layoutResources;
    private BaseApkResource drawableResources;

    private static volatile ApkResourcesWrapper ourInstance;
    private static final Object instanceLock = new Object();

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first read see a fully
     * built instance. Only the first caller's context is used, and contexts passed in later calls
     * are ignored.
     */
    public static ApkResourcesWrapper getInstance(Context context) {
        ApkResourcesWrapper localInstance = ourInstance;

        if (localInstance == null) {
            synchronized (instanceLock) {
                localInstance = ourInstance;

                if (localInstance == null) {
                    ourInstance = localInstance = new ApkResourcesWrapper(context);
                }
            }
        }

        return localInstance;
    }

    private ApkResourcesWrapper(Context context) {
        layoutResources = new ApkLayoutResources(context);
        drawableResources = new ApkDrawablesResources(context);
    }

    public void clear() {
        layoutResources.clear();
        drawableResources.clear();
    }

    public Resources getResource(ResourcesType type) {
        BaseApkResource terminalResource = getTerminalResource(type);
        if (terminalResource == null) {
            return null;
        }
        return terminalResource.getResources();
    }

    /**
     * Returns null for a type with no source, and getResource passes that on as a null result.
     */
    public BaseApkResource getTerminalResource(ResourcesType type) {
        switch (type) {
            case LAYOUT: {
                return layoutResources;
            }

            case DRAWABLE: {
                return drawableResources;
            }

            default:
                return null;
        }
    }
}
