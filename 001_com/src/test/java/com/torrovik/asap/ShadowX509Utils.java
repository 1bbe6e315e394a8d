package com.torrovik.asap;

import com.torrovik.asap.utils.crypto.X509Utils;

import java.security.MessageDigest;

import org.bouncycastle.asn1.x509.Certificate;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the pinned production root: X509Utils accepts only the root whose SHA-1 is
 * pinned in it, and the tests can't have that root's key, so the pin is the test root's SHA-1.
 * The rest of the chain check (signatures, validity dates) runs unchanged.
 */
@Implements(value = X509Utils.class, isInAndroidSdk = false)
public class ShadowX509Utils {

    /** Upper-case hex SHA-1 of the root that the tests trust (e.g. their own CA stand-in's root). */
    public static String pinnedRootSha1;

    @Implementation
    protected static boolean checkCertificateFingerprint(Certificate certificate) throws Exception {
        if (certificate == null) return false;
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString().equals(pinnedRootSha1);
    }
}
