package com.sdk.common.rkl;

import org.bouncycastle.asn1.x509.Certificate;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.StringReader;
import java.security.MessageDigest;

/**
 * Test stand-in for the pinned production root: RKLUtils accepts only the root whose SHA-1 it
 * pins, and the tests can't have that root's key, so the pin is the CA stand-in's root SHA-1.
 * Signatures, storage and dates are checked unchanged.
 */
@Implements(value = BaseRKLUtils.class, isInAndroidSdk = false)
public class ShadowBaseRKLUtils {

    /** SHA-1 of the root the tests trust. */
    public static String pinnedRootSha1;

    @Implementation
    protected static boolean checkCertificateFingerprint(Certificate certificate, String fingerprint) throws Exception {
        return certificate != null && fingerprint != null && sha1(certificate).equals(pinnedRootSha1);
    }

    public static String sha1OfPem(String pem) throws Exception {
        return sha1(BaseRKLUtils.getCertificateFromPemReader(new StringReader(pem)));
    }

    private static String sha1(Certificate certificate) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
