package com.sdk.common.rkl.onboarding.downloader;

/**
 * Fetches the certificate chain for a CSR.
 */
public interface Download {
    CertificatesData start();
}
