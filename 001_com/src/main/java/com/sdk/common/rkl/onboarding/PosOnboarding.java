/*
 * Onboards a payment terminal for remote key loading. On a background thread it generates a clear
 * key pair and a CSR through the terminal's RKL crypto device, downloads a root, CAD and terminal
 * certificate chain from a remote CA, verifies the chain, and stores the certificates and key
 * pair. Progress and failures are reported through StatusUpdater callbacks, each followed by a
 * pause, while Canceller is polled between stages. The key pair and parsed certificates live in
 * fields, so generateCSR must run before saving and setCertificates before chain verification.
 */
package com.sdk.common.rkl.onboarding;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.rkl.BaseRKLUtils;
import com.sdk.common.rkl.OnboardingException;
import com.sdk.common.rkl.RKLErrors;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.exception.CADCertificateNotExistsException;
import com.sdk.common.rkl.exception.CADCertificateSaveException;
import com.sdk.common.rkl.exception.CADCertificateSignatureException;
import com.sdk.common.rkl.exception.RootCertificateBlacklistException;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.RootCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateSignatureException;
import com.sdk.common.rkl.onboarding.downloader.CertificatesData;
import com.sdk.common.rkl.onboarding.downloader.Downloader;
import com.sdk.common.rkl.onboarding.downloader.DownloaderFactory;
import com.sdk.common.rkl.onboarding.downloader.exceptions.ServiceNotSupportedException;

import java.io.IOException;
import java.io.StringReader;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;

public class PosOnboarding implements Onboarding {
    private static final String TAG = PosOnboarding.class.getCanonicalName();
    private static final int MAX_TRY_COUNT = 5;
    /**
     * Positions of the terminal, CAD and root PEM strings in a list chain, as read by
     * notEmptyChain.
     */
    static final int TERM_CERT_INDEX = 0;
    static final int CAD_CERT_INDEX = 1;
    static final int ROOT_CERT_INDEX = 2;
    private final DownloaderFactory.From downloadFrom = DownloaderFactory.From.REMOTE_CA;
    private Context context;
    private StatusUpdater statusUpdater;
    private Canceller canceller;

    /**
     * Set by generateCSR and written to storage by saveCertificatesAndKeys, so the saved pair is
     * the one the CSR was built from.
     */
    private PEMKeyPair keyPair;
    /**
     * Parsed from the downloaded PEM strings by setCertificates, then read by the chain check and
     * by the save.
     */
    private Certificate rootCertificate;
    private Certificate cadCertificate;
    private Certificate terminalCertificate;

    public PosOnboarding(@NonNull final Activity context,
                         @NonNull final StatusUpdater statusUpdater,
                         @NonNull final Canceller canceller) throws OnboardingException {
        this.statusUpdater = statusUpdater;
        this.canceller = canceller;
        // Keeps the application context rather than the Activity, so the long-running background
        // thread holds no reference to the Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void check() throws OnboardingException {
        // The whole consistency test is delegated to RKLUtils; a failure is signalled only by the
        // exception, which carries no cause or error code.
        if (!RKLUtils.checkCertificatesAndKeys(context)){
            throw new OnboardingException(null, null);}
    }

    @Override
    public void loadCertificates() throws OnboardingException {
        // Returns at once and does the work on a new thread, so callers learn the outcome only
        // through statusUpdater callbacks; each call starts another thread sharing the same
        // fields.
        new Thread(() -> {
            String CSR = null;
            // Cancellation is checked before key generation and again before the download, so a
            // cancel during CSR generation still skips the network step.
            if (!canceller.cancelled()) {
                CSR = generateCSR(statusUpdater);
            }
            if (!canceller.cancelled()) {
                // A null CSR means key pair or CSR generation failed and was already reported, so
                // nothing is downloaded.
                if (CSR != null && !CSR.isEmpty()) {
                    // Download certificates
                    try {
                        Downloader downloader = DownloaderFactory.create(downloadFrom, CSR, canceller);
                        downloader.setStatusUpdater(statusUpdater);
                        final CertificatesData certificates = downloader.start();
                        checkNewCertificates(context, certificates);
                    } catch (ServiceNotSupportedException e) {
                        // An unsupported download source is only logged, without any status
                        // callback.
                        Logger.instance().e(TAG, Log.getStackTraceString(e));
                    }
                }
            }
        }).start();
    }

    /**
     * Announces and runs key pair generation, then CSR generation, returning null after reporting
     * either failure and pausing three seconds. If only the CSR step fails, keyPair still holds
     * the new pair.
     */
    private String generateCSR(StatusUpdater statusUpdater) {
        statusUpdater.beforeGenerateCSR();
        sleep(1000);
        statusUpdater.keyPairGeneration();
        try {
            keyPair = AbstractTerminal.getInstance().getCryptoDevice().getRKL().generateClearKeyPair();
        } catch (GenerateKeyPairException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            statusUpdater.keyPairGenerationError();
            sleep(3000);
            return null;
        }

        statusUpdater.csrGeneration();
        sleep(1000);
        String CSR = null;
        try {
            CSR = AbstractTerminal.getInstance().getCryptoDevice().getRKL().generateCSR(keyPair);
        } catch (CSRGenerationException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            statusUpdater.csrGenerationError();
            sleep(3000);
        }
        return CSR;
    }

    /**
     * Runs the post-download stages in order: report receipt, parse the PEMs, verify the chain,
     * save, then re-check the stored state, returning true only if all pass. Each failure reports
     * through statusUpdater, pauses three seconds and returns false; once saving has begun,
     * failures also roll back what was written.
     */
    private boolean checkNewCertificates(Context context, final CertificatesData certificates) {
        boolean needReplaceOldRoot;

        if (certificates.notEmptyChain()) {
            statusUpdater.certsReceivedSuccess();
            sleep(3000);
        }
        else {
            statusUpdater.certsReceiveError();
            sleep(3000);
            return false;
        }

        try {
            // A failure to parse any of the three PEM strings is reported as a receive error, not
            // an authentication error.
            setCertificates(certificates);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            statusUpdater.certsReceiveError();
            sleep(3000);

            return false;
        }

        statusUpdater.certsAuth();
        sleep(2000);

        // Last cancellation point; after this, verification and saving run to completion.
        if (canceller.cancelled()) {
            return false;
        }

        try {
            // True only when the stored root fails verification: then the new root is saved
            // alongside the CAD and terminal certificates, otherwise the stored root is kept.
            needReplaceOldRoot = checkNewCertificates(context);
        } catch (RootCertificateBlacklistException | CADCertificateSignatureException | TerminalCertificateSignatureException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            statusUpdater.certsAuthError(e.getErrorCode());
            sleep(3000);
            return false;
        }

        try {
            saveCertificatesAndKeys(context, needReplaceOldRoot);
        } catch (CADCertificateNotExistsException | RootCertificateSaveException | TerminalCertificateNotExistsException |
                 CADCertificateSaveException | TerminalCertificateSaveException | RootCertificateNotExistsException |
                 TerminalCertificateSignatureException | CADCertificateSignatureException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            // Rollback takes the same flag, so a stored root that was kept is not deleted.
            clearNewCertificatesAndKeys(context, needReplaceOldRoot);
            statusUpdater.certsAuthError(e.getErrorCode());
            sleep(3000);
            return false;
        } catch (SavePublicKeyException | SavePrivateKeyException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            clearNewCertificatesAndKeys(context, needReplaceOldRoot);
            // Key save failures carry no error code here, so the fixed ERROR_SAVE_KEYS is
            // reported.
            statusUpdater.certsAuthError(RKLErrors.ERROR_SAVE_KEYS);
            sleep(3000);
            return false;
        }

        // Re-reads everything that was stored; if it is not consistent, the new certificates and
        // keys are removed and ERROR_NOT_CONSIST is reported.
        if (RKLUtils.checkCertificatesAndKeys(context)) {
            statusUpdater.certsAuthSuccess();
            sleep(3000);

            statusUpdater.certsAllSuccess();
            sleep(3000);
            return true;
        }

        clearNewCertificatesAndKeys(context, needReplaceOldRoot);
        statusUpdater.certsAuthError(RKLErrors.ERROR_NOT_CONSIST);
        sleep(3000);
        return false;
    }

    /**
     * Проверяет цепочку сертефикатов: root, cad, terminal
     *
     * @param context
     * @return Индикатор для замены старого root сертификата на новый
     * @throws RootCertificateBlacklistException
     * @throws CADCertificateSignatureException
     * @throws TerminalCertificateSignatureException
     */
    private boolean checkNewCertificates(Context context) throws RootCertificateBlacklistException,
            CADCertificateSignatureException,
            TerminalCertificateSignatureException {
        try {
            // Checks run in order (root fingerprint, CAD against the new root, terminal against
            // the CAD), so the first broken link decides which exception is thrown.
            if (!RKLUtils.checkCertificateFingerprint(rootCertificate)) {
                throw new RootCertificateBlacklistException();
            }
        } catch (Exception e) {
            throw e;
        }

        try {
            // Verifies the CAD signature with the new root's RSA public key; any exception, such
            // as a non-RSA key or an unparsable certificate, is also turned into a CAD signature
            // failure.
            X509CertificateHolder certificateHolder = new X509CertificateHolder(cadCertificate);
            X509CertificateHolder issuerHolder = new X509CertificateHolder(rootCertificate);

            if (!certificateHolder.isSignatureValid(new BcRSAContentVerifierProviderBuilder(
                    new DefaultDigestAlgorithmIdentifierFinder()).build(issuerHolder))) {
                throw new CADCertificateSignatureException();
            }
        } catch (Exception e) {
            throw new CADCertificateSignatureException();
        }

        try {
            // Same check one link down: the terminal certificate must verify with the CAD's RSA
            // public key.
            X509CertificateHolder certificateHolder = new X509CertificateHolder(terminalCertificate);
            X509CertificateHolder issuerHolder = new X509CertificateHolder(cadCertificate);

            if (!certificateHolder.isSignatureValid(new BcRSAContentVerifierProviderBuilder(
                    new DefaultDigestAlgorithmIdentifierFinder()).build(issuerHolder))) {
                throw new TerminalCertificateSignatureException();
            }
        } catch (Exception e) {
            throw new TerminalCertificateSignatureException();
        }

        boolean needReplaceOldRoot = false;
        try {
            // Any exception while verifying the stored root marks it for replacement by the new
            // one.
            RKLUtils.verifyRootCertificate(context);
        } catch (Exception e) {
            needReplaceOldRoot = true;
        }

        if (!needReplaceOldRoot) {
            try {
                // When the stored root is kept, the new CAD must also verify against it; a
                // mismatch thrown here is caught below and surfaces as
                // CADCertificateSignatureException.
                Certificate oldRootCert = RKLUtils.getRootCertX509(context);
                X509CertificateHolder certificateHolder = new X509CertificateHolder(cadCertificate);
                X509CertificateHolder issuerHolder = new X509CertificateHolder(oldRootCert);

                if (!certificateHolder.isSignatureValid(new BcRSAContentVerifierProviderBuilder(
                        new DefaultDigestAlgorithmIdentifierFinder()).build(issuerHolder))) {
                    throw new TerminalCertificateSignatureException();
                }
            } catch (RootCertificateNotExistsException ignored) {
                /*Если предыдущий root не существует, значит не надо его заменять */
            } catch (Exception e) {
                throw new CADCertificateSignatureException();
            }
        }
        return needReplaceOldRoot;
    }

    /**
     * Сохраняет цепочку сертификатов
     *
     * @param context
     * @param needReplaceRoot
     * @throws RootCertificateSaveException
     * @throws TerminalCertificateSaveException
     * @throws CADCertificateNotExistsException
     * @throws TerminalCertificateSignatureException
     * @throws TerminalCertificateNotExistsException
     * @throws RootCertificateNotExistsException
     * @throws CADCertificateSaveException
     * @throws CADCertificateSignatureException
     */
    private void saveCertificatesAndKeys(Context context, boolean needReplaceRoot) throws RootCertificateSaveException,
            TerminalCertificateSaveException,
            CADCertificateNotExistsException,
            TerminalCertificateSignatureException,
            TerminalCertificateNotExistsException,
            RootCertificateNotExistsException,
            CADCertificateSaveException,
            CADCertificateSignatureException,
            SavePublicKeyException,
            SavePrivateKeyException {
        // The root is written only when marked for replacement; CAD and terminal certificates are
        // written each time, and the key pair last, so a key save failure leaves certificates for
        // clearNewCertificatesAndKeys to remove.
        if (needReplaceRoot) {
            RKLUtils.saveRootCertificate(context, BaseRKLUtils.getPemFromCertificate(rootCertificate));
        }
        RKLUtils.saveCADCertificate(context, BaseRKLUtils.getPemFromCertificate(cadCertificate));
        RKLUtils.saveTerminalCertificate(context, BaseRKLUtils.getPemFromCertificate(terminalCertificate));

         AbstractTerminal.getInstance().getCryptoDevice().getRKL().saveKeyPair(context, keyPair);
    }

    /**
     * Deletes what saveCertificatesAndKeys writes; given the same flag, it deletes the root only
     * if a new one was written.
     */
    private void clearNewCertificatesAndKeys(Context context, boolean needReplaceOldRoot) {
        if (needReplaceOldRoot)
            RKLUtils.deleteRootCertificate(context);

        RKLUtils.deleteCADCertificate(context);
        RKLUtils.deleteTerminalCertificate(context);

        RKLUtils.clearKeyPair(context);
    }

    /**
     * Parses the three PEM strings in turn; if one throws, fields set before it keep their new
     * values and later ones keep their old values.
     */
    private void setCertificates(CertificatesData certificates) throws CertificateException, NoSuchProviderException, IOException {
        rootCertificate = BaseRKLUtils.getCertificateFromPemReader(new StringReader(certificates.getRootCertificate()));
        cadCertificate = BaseRKLUtils.getCertificateFromPemReader(new StringReader(certificates.getCadCertificate()));
        terminalCertificate = BaseRKLUtils.getCertificateFromPemReader(new StringReader(certificates.getTerminalCertificate()));
    }

    /**
     * True only for exactly three entries, each non-null and non-empty; for example, a list of two
     * strings gives false.
     */
    private boolean notEmptyChain(List<String> certificates) {
        boolean notNullAndCorrectSize = certificates != null && certificates.size() == 3;
        return notNullAndCorrectSize
                && certificates.get(ROOT_CERT_INDEX) != null && !certificates.get(ROOT_CERT_INDEX).isEmpty()
                && certificates.get(CAD_CERT_INDEX) != null && !certificates.get(CAD_CERT_INDEX).isEmpty()
                && certificates.get(TERM_CERT_INDEX) != null && !certificates.get(TERM_CERT_INDEX).isEmpty();
    }

    /**
     * Pauses the calling thread for s milliseconds so each status stays visible before the next;
     * an interruption is logged and ends the pause early.
     */
    private void sleep(int s) {
        try {
            Thread.sleep(s);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }
}
