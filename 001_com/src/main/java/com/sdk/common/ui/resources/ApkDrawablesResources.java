/*
 * Builds a Resources object for the "drawables.apk" package on the first getResources call, then
 * reuses it until clear is called.
 */
package com.sdk.common.ui.resources;

import android.content.Context;
import android.content.res.Resources;

import com.torrovik.utils.logger.Logger;

class ApkDrawablesResources extends BaseApkResource {
    private static final String TAG = ApkDrawablesResources.class.getCanonicalName();

    /**
     * The field is static, so every instance of this class shares one cache, and clear on any
     * instance drops it for all of them.
     */
    private static Resources resources = null;

    public ApkDrawablesResources(Context context) {
        super(context, "drawables.apk");
    }

    @Override
    public Resources getResources() {
        if (resources != null) {
            return resources;
        }

        resources = load();
        Logger.instance().d(TAG, "Drawable APK. Resources loaded");
        return resources;
    }

    @Override
    public void clear() {
        resources = null;
        Logger.instance().d(TAG, "Drawable APK. Resources cleared");
    }
}
