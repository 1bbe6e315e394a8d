package com.sdk.pos.certificate;

/**
 * Kind of certificate chain that getCertificateInfo reports.
 */
public enum CertificateChainType {
    PRODUCTION
}
