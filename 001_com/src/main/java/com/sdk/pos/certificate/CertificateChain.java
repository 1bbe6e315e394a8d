package com.sdk.pos.certificate;

import com.sdk.common.entities.CertificateInfo;

import java.util.List;

/**
 * One certificate chain (root, CAD, terminal) with the info of each certificate, as
 * AriaPaymentSDK.getCertificateInfo returns it.
 */
public class CertificateChain {

    private CertificateChainType type;
    private List<CertificateInfo> chain;

    public CertificateChainType getType() {
        return type;
    }

    public void setType(final CertificateChainType type) {
        this.type = type;
    }

    public List<CertificateInfo> getChain() {
        return chain;
    }

    public void setChain(final List<CertificateInfo> chain) {
        this.chain = chain;
    }
}
