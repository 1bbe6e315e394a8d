// Stand-in: Google SafetyNet attestation client; attest answers with a failure, since no attestation service can be reached.
package com.google.android.gms.safetynet;

import android.app.Activity;

public class SafetyNetClient {

    public AttestTask attest(byte[] nonce, String apiKey) {
        return new AttestTask(new IllegalStateException("SafetyNet attestation service is not available"));
    }

    /** The pending attestation; a listener added after completion is called at once. */
    public static class AttestTask {
        private final Exception failure;

        AttestTask(Exception failure) {
            this.failure = failure;
        }

        public AttestTask addOnSuccessListener(Activity activity, OnSuccessListener listener) {
            return this;
        }

        public AttestTask addOnFailureListener(Activity activity, OnFailureListener listener) {
            listener.onFailure(failure);
            return this;
        }
    }

    public interface OnSuccessListener {
        void onSuccess(SafetyNetApi.AttestationResponse response);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }
}
