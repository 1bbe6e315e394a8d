/*
 * Reads the application id and version name from string resources of the context it was built
 * with. A failed lookup yields an empty string instead of an exception. The flavor is a fixed
 * value, not read from resources.
 */
package com.sdk.pos;

import android.content.Context;

import com.torrovik.utils.logger.Logger;
import com.sdk.R;

public class BuildConfigHelper {

    private static final String TAG = BuildConfigHelper.class.getSimpleName();

    final private Context context;

    BuildConfigHelper(Context context) {
        this.context = context;
    }

    public String getApplicationId() {
        return getValue(R.string.sdk_pos_application_id);
    }

    public String getVersion() {
        return getValue(R.string.sdk_pos_version_name);
    }

    public String getFlavor() {
        return "";
    }

    private String getValue(int propertyId) {
        try {
            return context.getResources().getString(propertyId);
        } catch (Exception e) {
            // Any exception during lookup is logged with the numeric resource id and swallowed, so
            // callers such as init keep going with an empty value.
            Logger.instance().e(TAG, String.format("Failed get property %d. Error: %s", propertyId, e.toString()));
            return "";
        }
    }
}
