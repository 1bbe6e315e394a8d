package com.sdk.common.entities;

/**
 * State of a stored certificate: OK, past its end date, or not stored.
 */
public enum CertificateStatus {
    OK, EXPIRED, MISSING
}
