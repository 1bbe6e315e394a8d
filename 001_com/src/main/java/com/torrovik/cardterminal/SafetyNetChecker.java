/*
 * Runs the same SafetyNet attestation but with a fresh 16-byte SecureRandom nonce on each call,
 * and only logs the JWS result or the error, keeping nothing afterwards.
 */
package com.torrovik.cardterminal;

import android.app.Activity;

import com.torrovik.utils.logger.Logger;
import com.google.android.gms.common.api.ApiException;

import java.security.SecureRandom;

public class SafetyNetChecker {

    private static final String TAG = SafetyNetChecker.class.getCanonicalName();

    public void check(Activity activity) {
        // A new random nonce per call means every attestation response is tied to this one
        // request.
        byte[] data = new byte[16];
        new SecureRandom().nextBytes(data);
        com.google.android.gms.safetynet.SafetyNet.getClient(activity).attest(data, "YOUR_SAFETYNET_API_KEY")
                .addOnSuccessListener(activity,
                        response -> {
                            String result = response.getJwsResult();
                            Logger.instance().d(TAG, "Result: " + result);
                        })
                .addOnFailureListener(activity, e -> {
                    // Only ApiException carries a status code; other failures are logged with
                    // their message alone.
                    if (e instanceof ApiException) {
                        ApiException apiException = (ApiException) e;
                        Logger.instance().d(TAG, "Code: " + apiException.getStatusCode());
                        Logger.instance().d(TAG, "Error: " + apiException.getMessage());
                    } else {
                        Logger.instance().d(TAG, "Error: " + e.getMessage());
                    }
                });
    }

}
