/*
 * Requests a SafetyNet attestation for the nonce given at construction, keeps and logs the
 * returned JWS string on success, and logs the status code or message on failure. check returns at
 * once; result is set only later by the success callback, so getResult returns null until then and
 * stays null after a failure.
 */
package com.torrovik.cardterminal;

import android.app.Activity;

import com.torrovik.utils.logger.Logger;
import com.google.android.gms.common.api.ApiException;

public class SafetyNet {

    private static final String TAG = SafetyNet.class.getCanonicalName();

    private String nonce;

    private String result;

    public SafetyNet(String nonce) {
        this.nonce = nonce;
    }

    public void check(Activity activity) {
        // The nonce string becomes bytes in the platform default charset, and listeners bound to
        // the activity follow its lifecycle.
        com.google.android.gms.safetynet.SafetyNet.getClient(activity).attest(nonce.getBytes(), "YOUR_SAFETYNET_API_KEY")
                .addOnSuccessListener(activity,
                        response -> {
                            this.result = response.getJwsResult();
                            Logger.instance().d(TAG, "Result: " + this.result);
                        })
                .addOnFailureListener(activity, e -> {
                    if (e instanceof ApiException) {
                        ApiException apiException = (ApiException) e;
                        Logger.instance().d(TAG, "Code: " + apiException.getStatusCode());
                        Logger.instance().d(TAG, "Error: " + apiException.getMessage());
                    } else {
                        Logger.instance().d(TAG, "Error: " + e.getMessage());
                    }
                });
    }

    /**
     * Null until an attestation has succeeded; callers have to wait for the callback before
     * reading.
     */
    public String getResult() {
        return this.result;
    }

}
