package com.sdk.common.entities;

/**
 * Position of a certificate in the terminal's chain.
 */
public enum CertificateType {
    ROOT, CAD, TERMINAL
}
