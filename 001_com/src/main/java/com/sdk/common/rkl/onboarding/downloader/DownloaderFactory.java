/*
 * Maps a From source to the Downloader that serves it, passing the CSR and Canceller through.
 */
package com.sdk.common.rkl.onboarding.downloader;

import com.sdk.common.rkl.onboarding.Canceller;
import com.sdk.common.rkl.onboarding.downloader.exceptions.ServiceNotSupportedException;
import com.sdk.common.rkl.onboarding.downloader.services.CADDownloader;
import com.sdk.common.rkl.onboarding.downloader.services.RemoteCADownloader;

public abstract class DownloaderFactory {

    public enum From {

        CAD, REMOTE_CA, TAP2PHONE

    }

    /**
     * REMOTE_CA and CAD get their downloaders. TAP2PHONE reaches the default branch and throws
     * ServiceNotSupportedException, as would any constant added without its own case.
     */
    public static Downloader create(From from, String CSR, Canceller canceller) throws ServiceNotSupportedException {

        switch (from) {

            case REMOTE_CA:

                return new RemoteCADownloader(CSR, canceller);

            case CAD:

                return new CADDownloader(CSR, canceller);

            default:

                throw new ServiceNotSupportedException();

        }

    }

}
