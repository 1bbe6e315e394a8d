// Stand-in: Google SafetyNet attestation client (not on Maven Central); no attestation service here, every attest fails.
package com.google.android.gms.safetynet;

import android.app.Activity;

public final class SafetyNet {

    private SafetyNet() {}

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient();
    }
}
