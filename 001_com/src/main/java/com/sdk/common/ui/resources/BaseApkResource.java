/*
 * Base for resource sources that live in a separate APK file. Subclasses decide how to cache, and
 * call load to build a Resources object from the APK whose path Utils.getResourcesPath gives for
 * the stored name.
 */
package com.sdk.common.ui.resources;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.sdk.common.ui.Utils;

import java.lang.reflect.Method;

abstract class BaseApkResource {
    private Context context;
    private String apkName;

    public BaseApkResource(Context context, String apkName) {
        this.context = context;
        this.apkName = apkName;
    }

    public abstract Resources getResources();
    public abstract void clear();

    protected final Context getContext() {
        return context;
    }

    protected final String getResourcesPath() {
        return Utils.getResourcesPath(context, apkName);
    }

    /**
     * Uses the app's own display metrics and configuration, so density and locale qualifiers
     * resolve as they do for the app's built-in resources.
     */
    protected Resources load() {
        Resources contextResources = context.getResources();
        return new Resources(getAssetManager(),
                             contextResources.getDisplayMetrics(),
                             contextResources.getConfiguration());
    }

    /**
     * addAssetPath is not public API, so it is reached through reflection; on any failure the
     * stack trace is printed and null is returned.
     */
    private AssetManager getAssetManager() {
        AssetManager assetManager;
        try {
            assetManager = AssetManager.class.newInstance();
            Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assetManager, getResourcesPath());
            return assetManager;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
