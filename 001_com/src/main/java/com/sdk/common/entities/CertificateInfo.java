package com.sdk.common.entities;

import java.util.Date;

/**
 * Type, status and end date of one stored certificate, as getCertificateInfo reports it.
 * The expiration date stays null for a missing certificate.
 */
public class CertificateInfo {

    private CertificateType type;
    private CertificateStatus status;
    private Date expirationDate;

    public CertificateType getType() {
        return type;
    }

    public void setType(final CertificateType type) {
        this.type = type;
    }

    public CertificateStatus getStatus() {
        return status;
    }

    public void setStatus(final CertificateStatus status) {
        this.status = status;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(final Date expirationDate) {
        this.expirationDate = expirationDate;
    }
}
