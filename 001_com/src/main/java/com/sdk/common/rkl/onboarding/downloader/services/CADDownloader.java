/*
 * Requests the certificate chain for the CSR through CADLogic and copies the returned strings into
 * CertificatesData by position. Serial and CAD protocol failures are reported to the status
 * updater, followed by a three-second pause. Whatever was filled so far is then returned, so
 * callers must check notEmptyChain.
 */
package com.sdk.common.rkl.onboarding.downloader.services;

import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.sdk.common.rkl.CADLogic;
import com.sdk.common.rkl.exception.CADFrameException;
import com.sdk.common.rkl.exception.CADMissedACKException;
import com.sdk.common.rkl.exception.CADMissedSTXException;
import com.sdk.common.rkl.onboarding.Canceller;
import com.sdk.common.rkl.onboarding.downloader.CertificatesData;
import com.sdk.common.rkl.onboarding.downloader.Downloader;

import java.util.List;

public class CADDownloader extends Downloader {

    public CADDownloader(String CSR, Canceller canceller) {

        super(CSR, canceller);

    }

    @Override
    public CertificatesData load() {

        CertificatesData certificates = new CertificatesData();

        // This notification and one-second pause come on top of the ones Downloader.start()
        // already made before calling load().
        getStatusUpdater().beforeDownloadCertificates();

        this.sleep(1000);

        CADLogic adCore = new CADLogic(null);

        try {

            // When the download is already cancelled, no request is made and an empty
            // CertificatesData is returned without any error callback.
            if (!getCanceller().cancelled()) {

                List<String> list = adCore.requestCerts(CSR);

                // Ascending i makes the setters run terminal (0), CAD (1), root (2), the order
                // CertificatesData's list insertion needs. Entries past index 2 are ignored, and a
                // shorter list leaves the later certificates null.
                for (int i = 0; i < list.size(); i++) {

                    switch (i) {
                        case CertificatesData.ROOT_CERT_INDEX:
                            certificates.setRootCertificate(list.get(i));
                            break;
                        case CertificatesData.CAD_CERT_INDEX:
                            certificates.setCadCertificate(list.get(i));
                            break;
                        case CertificatesData.TERM_CERT_INDEX:
                            certificates.setTerminalCertificate(list.get(i));
                            break;
                    }

                }

            }

        } catch (SerialHardwareException | SerialOpenException | SerialInvalidParamsException | SerialNotOpenedException e) {

            // Failures opening or configuring the serial link are reported as link errors,
            // carrying the exception's error code.
            this.getStatusUpdater().downloadLinkError(e.getErrorCode());

            this.sleep(3000);

        } catch (SerialTimeoutException | SerialDataWriteException | SerialDataReadException | CADMissedSTXException | CADFrameException | CADMissedACKException e) {

            // Timeouts, read or write failures and CAD framing, STX or acknowledgement errors are
            // reported as response errors instead.
            this.getStatusUpdater().downloadResponseError(e.getErrorCode());

            this.sleep(3000);

        }

        return certificates;

    }

}
