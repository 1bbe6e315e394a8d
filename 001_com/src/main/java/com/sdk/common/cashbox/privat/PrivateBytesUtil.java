/*
 * Serializes a response to JSON bytes with Gson. Only fields marked @Expose are written, and
 * ServiceMessageResponseParams goes through MapToObjectSerializer.
 */
package com.sdk.common.cashbox.privat;

import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.google.gson.GsonBuilder;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.ServiceMessagePrivateResponse;

import java.util.Objects;

public class PrivateBytesUtil {
    private static final String TAG = PrivateBytesUtil.class.getCanonicalName();

    public static byte[] getBytesFromPrivateResponse(PrivateResponse response) {
        if (response == null) {
            return null;
        }
        // A null response returns null. A serialization failure is logged in toJSON and then
        // becomes a NullPointerException here through requireNonNull. getBytes uses the platform
        // default charset.
        return Objects.requireNonNull(toJSON(response)).getBytes();
    }

    private static String toJSON(PrivateResponse data) {
        try {
            String json = new GsonBuilder()
                    .registerTypeAdapter(ServiceMessagePrivateResponse.ServiceMessageResponseParams.class, new MapToObjectSerializer())
                    .excludeFieldsWithoutExposeAnnotation()
                    .create().toJson(data, PrivateResponse.class);
            return json;
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }
}
