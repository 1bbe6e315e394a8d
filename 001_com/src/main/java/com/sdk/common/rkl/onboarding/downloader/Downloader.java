/*
 * Base for certificate downloaders: start() is the fixed entry point that announces the download
 * to a StatusUpdater, pauses one second and then runs the subclass's load(). Subclasses reach the
 * CSR, the Canceller and the status updater through protected members. They get a do-nothing
 * updater when none was set, so progress callbacks never need a null check.
 */
package com.sdk.common.rkl.onboarding.downloader;

import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.onboarding.Canceller;
import com.sdk.common.rkl.onboarding.StatusUpdater;

public abstract class Downloader implements Download {

    private final Canceller canceller;
    /**
     * The certificate signing request handed to load(); it is set once, in the constructor.
     */
    protected final String CSR;

    private StatusUpdater statusUpdater;

    public Downloader(String CSR, Canceller canceller) {

        this.CSR = CSR;

        this.canceller = canceller;

    }

    /**
     * Can be called before start(); if it is called after getStatusUpdater created the fallback,
     * the given updater replaces that fallback.
     */
    public void setStatusUpdater(StatusUpdater statusUpdater) {

        this.statusUpdater = statusUpdater;

    }

    protected abstract CertificatesData load();

    /**
     * Final, so every downloader keeps the same order: beforeDownloadCertificates, a 1000 ms
     * pause, then load().
     */
    @Override
    public final CertificatesData start() {

        this.getStatusUpdater().beforeDownloadCertificates();

        this.sleep(1000);

        return load();

    }

    /**
     * Any exception from Thread.sleep, including an interrupt, is ignored, so the pause can end
     * early and the interrupt is not passed on.
     */
    protected final void sleep(int value) {

        try {

            Thread.sleep(value);

        } catch (Exception ignored) {}

    }

    /**
     * On first use, creates an updater whose callbacks all do nothing and keeps it for later
     * calls.
     */
    protected final StatusUpdater getStatusUpdater() {

        if (statusUpdater==null) {
            statusUpdater = new StatusUpdater() {

                @Override
                public void beforeGenerateCSR() {

                }

                @Override
                public void keyPairGeneration() {

                }

                @Override
                public void keyPairGenerationError() {

                }

                @Override
                public void csrGeneration() {

                }

                @Override
                public void csrGenerationError() {

                }

                @Override
                public void beforeDownloadCertificates() {

                }

                @Override
                public void downloadLinkError(ErrorCode errorCode) {

                }

                @Override
                public void downloadResponseError(ErrorCode errorCode) {

                }

                @Override
                public void certsReceivedSuccess() {

                }

                @Override
                public void certsReceiveError() {

                }

                @Override
                public void certsAuth() {

                }

                @Override
                public void certsAuthError(ErrorCode errorCode) {

                }

                @Override
                public void certsAuthSuccess() {

                }

                @Override
                public void certsAllSuccess() {

                }
            };
        }

        return statusUpdater;

    }

    protected final Canceller getCanceller() {

        return canceller;

    }

}
