/*
 * Callbacks invoked as onboarding moves through its stages: key pair and CSR generation,
 * certificate download, receipt and authentication; error callbacks carry an ErrorCode where one
 * is available.
 */
package com.sdk.common.rkl.onboarding;

import com.torrovik.common.ErrorCode;

public interface StatusUpdater {
    void beforeGenerateCSR();
    void keyPairGeneration();
    void keyPairGenerationError();
    void csrGeneration();
    void csrGenerationError();
    void beforeDownloadCertificates();
    void downloadLinkError(ErrorCode errorCode);
    void downloadResponseError(ErrorCode errorCode);
    void certsReceivedSuccess();
    void certsReceiveError();
    void certsAuth();
    void certsAuthError(ErrorCode errorCode);
    void certsAuthSuccess();
    void certsAllSuccess();
}
