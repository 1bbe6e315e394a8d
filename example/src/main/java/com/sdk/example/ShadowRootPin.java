// Stand-in: the production root's pinned SHA-1 replaced by the stand-in CA's root, which the example trusts instead.
package com.sdk.example;

import com.sdk.common.rkl.BaseRKLUtils;
import com.torrovik.asap.utils.crypto.X509Utils;

import org.bouncycastle.asn1.x509.Certificate;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.MessageDigest;

/**
 * The SDK pins its production root by SHA-1 (RKLUtils through BaseRKLUtils, X509Utils for ASAP);
 * the stand-in CA's root can't match it, so under these shadows the pin is the stand-in root's
 * SHA-1. The chain checks (signatures, dates) run unchanged.
 */
@Implements(value = BaseRKLUtils.class, isInAndroidSdk = false)
public class ShadowRootPin {

    public static volatile String rootSha1;

    @Implementation
    protected static boolean checkCertificateFingerprint(Certificate certificate, String fingerprint) throws Exception {
        return certificate != null && sha1(certificate.getEncoded()).equals(rootSha1);
    }

    public static String sha1(byte[] der) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(der)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Implements(value = X509Utils.class, isInAndroidSdk = false)
    public static class Asap {
        @Implementation
        protected static boolean checkCertificateFingerprint(Certificate certificate) throws Exception {
            return ShadowRootPin.checkCertificateFingerprint(certificate, null);
        }
    }
}
