/*
 * Sends the CSR to the certification authority service and copies the terminal, CAD and root
 * certificates from a successful reply into CertificatesData. Each failure path reports
 * downloadResponseError with no error code, pauses three seconds and returns an empty
 * CertificatesData.
 */
package com.sdk.common.rkl.onboarding.downloader.services;

import com.sdk.common.rkl.onboarding.Canceller;
import com.sdk.common.rkl.onboarding.downloader.CertificatesData;
import com.sdk.common.rkl.onboarding.downloader.Downloader;
import com.sdk.common.services.aria.CACertRequestMessage;
import com.sdk.common.services.aria.CAResponseMessage;
import com.sdk.common.services.aria.CertificationAuthorityService;

public class RemoteCADownloader extends Downloader {

    public RemoteCADownloader(String CSR, Canceller canceller) {

        super(CSR, canceller);

    }

    @Override
    public CertificatesData load() {

        CertificatesData certificates = new CertificatesData();

        CACertRequestMessage caCertRequestMessage = new CACertRequestMessage();

        caCertRequestMessage.setCsr(CSR);

        CAResponseMessage call = null;

        // When cancelled, call stays null, and the check below skips both the copy and the error
        // report.
        if (!this.getCanceller().cancelled()) {

            try {

                call = CertificationAuthorityService.INSTANCE.getCert(caCertRequestMessage);

            } catch (Exception e) {

                this.getStatusUpdater().downloadResponseError(null);

                this.sleep(3000);

                return certificates;

            }

        }

        // Requires a non-null reply that reports success and carries a certificate object. The
        // setters run in terminal, CAD, root order to match the list positions CertificatesData
        // expects.
        if (call!=null && call.isSuccess() && call.getCert()!=null) {

            certificates.setTerminalCertificate(call.getCert().getCertificate());
            certificates.setCadCertificate(call.getCert().getCadCertificate());
            certificates.setRootCertificate(call.getCert().getRootCertificate());

        } else if (!this.getCanceller().cancelled()) {

            this.getStatusUpdater().downloadResponseError(null);

            this.sleep(3000);

        }

        return certificates;

    }

}
