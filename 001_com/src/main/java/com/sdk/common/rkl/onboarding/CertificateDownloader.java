/*
 * Provisions a card reader with a key pair and a three-certificate chain (terminal, CAD, root).
 * downloadCertificates first has the terminal's RKL crypto device generate a key pair and CSR. It
 * sends the CSR either over the serial CAD link or to the remote certification authority service.
 * It then parses the returned PEM chain, verifies every child-to-parent signature, and stores the
 * certificates and key pair, rolling the store back if saving or the final consistency check
 * fails. Each stage reports to StatusUpdater and then sleeps so the status stays visible, and the
 * Canceller is polled between stages. The keyPair and the three parsed certificate fields carry
 * state from one stage to the next and are overwritten on each run.
 */
package com.sdk.common.rkl.onboarding;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.rkl.BaseRKLUtils;
import com.sdk.common.rkl.CADLogic;
import com.sdk.common.rkl.RKLErrors;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.exception.CADCertificateNotExistsException;
import com.sdk.common.rkl.exception.CADCertificateSaveException;
import com.sdk.common.rkl.exception.CADCertificateSignatureException;
import com.sdk.common.rkl.exception.CADFrameException;
import com.sdk.common.rkl.exception.CADMissedACKException;
import com.sdk.common.rkl.exception.CADMissedSTXException;
import com.sdk.common.rkl.exception.RootCertificateBlacklistException;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.RootCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateSignatureException;
import com.sdk.common.services.aria.CACertRequestMessage;
import com.sdk.common.services.aria.CAResponseMessage;
import com.sdk.common.services.aria.CertificationAuthorityService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;

/**
 * Class uses for downloading and saving certificates to reader via CAD device or remote certification authority service
 */
public class CertificateDownloader {

    private static final String TAG = CertificateDownloader.class.getCanonicalName();

    /**
     * Selects the transport used by downloadCertificates; with any value other than these two
     * (e.g. null) no download is attempted and the result is false.
     */
    public enum DownloadFrom {
        CAD, REMOTE_CA
    }

    /**
     * Positions within the certificate list: terminal at 0, CAD at 1, root at 2. The CAD
     * transport's list is read with these indices, and the remote path builds its list the same
     * way.
     */
    static final int ROOT_CERT_INDEX = 2;
    static final int CAD_CERT_INDEX = 1;
    static final int TERM_CERT_INDEX = 0;

    /**
     * Number of attempts checkCADConnection makes before giving up.
     */
    private static final int MAX_TRY_COUNT = 5;

    private DownloadFrom downloadFrom;
    private StatusUpdater statusUpdater;
    private CheckConnectionStatusUpdater checkConnectionStatusUpdater;
    private Canceller canceller;

    /**
     * Set by generateCSR and kept until saveCertificatesAndKeys persists it together with the new
     * certificates; it is replaced by the next CSR generation.
     */
    private PEMKeyPair keyPair;

    /**
     * Filled by parsing the downloaded PEM strings, then read by the signature checks and by the
     * save step, so parsing must happen before either.
     */
    private Certificate rootCertificate;
    private Certificate cadCertificate;
    private Certificate terminalCertificate;

    /**
     * Stage callbacks from downloadCertificates, fired in roughly this declaration order; an error
     * callback ends the run with false.
     */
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

    /**
     * Callbacks for checkCADConnection; the no-argument downloadResponseError is used when the CAD
     * answered without a serial number or the request was skipped.
     */
    public interface CheckConnectionStatusUpdater {
        void connectCAD();

        void connectedCAD();

        void downloadLinkError(ErrorCode errorCode);

        void downloadResponseError(ErrorCode errorCode);

        void receivedSerialNumber(String serialNumber);

        void downloadResponseError();
    }

    /**
     * Polled before each long step; cancellation never throws, it only makes the running method
     * return false.
     */
    public interface Canceller {
        boolean cancelled();
    }

    /**
     * The connection-check updater is not set here; setCheckConnectionStatusUpdater must be called
     * before checkCADConnection.
     */
    public CertificateDownloader(DownloadFrom downloadFrom, @NonNull StatusUpdater statusUpdater, @NonNull Canceller canceller) {
        this.downloadFrom = downloadFrom;
        this.statusUpdater = statusUpdater;
        this.canceller = canceller;
    }

    public void setCheckConnectionStatusUpdater(@NonNull CheckConnectionStatusUpdater checkConnectionStatusUpdater) {
        this.checkConnectionStatusUpdater = checkConnectionStatusUpdater;
    }

    /**
     * Tries up to MAX_TRY_COUNT times to get the CAD serial number, returning true on the first
     * non-empty one. Timeout and frame or protocol errors go to downloadResponseError with their
     * code, while port open and hardware errors go to downloadLinkError. Each failed attempt waits
     * 3 s, so five failures take about 5 × (1 + 3) = 20 s plus serial I/O.
     */
    public boolean checkCADConnection() {
        int tryCount = 0;
        while (tryCount < MAX_TRY_COUNT && !canceller.cancelled()) {
            checkConnectionStatusUpdater.connectCAD();
            sleep(1000);

            ++tryCount;
            // A new CADLogic is built per attempt, handed a callback that forwards to
            // connectedCAD.
            CADLogic cadLogic = new CADLogic(() -> checkConnectionStatusUpdater.connectedCAD());

            String CADSerialNumber = null;
            try {
                if (!canceller.cancelled()) {
                    CADSerialNumber = cadLogic.requestTest();
                }
            } catch (SerialTimeoutException | SerialDataWriteException | SerialDataReadException | CADMissedSTXException | CADFrameException | CADMissedACKException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                checkConnectionStatusUpdater.downloadResponseError(e.getErrorCode());
                sleep(3000);
                continue;
            } catch (SerialOpenException | SerialInvalidParamsException | SerialHardwareException | SerialNotOpenedException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                checkConnectionStatusUpdater.downloadLinkError(e.getErrorCode());
                sleep(3000);
                continue;
            }

            // A null serial also results when cancellation is seen just before the request; that
            // case reports a response error once, and then the loop condition ends the retries.
            if (CADSerialNumber == null || CADSerialNumber.isEmpty()) {
                checkConnectionStatusUpdater.downloadResponseError();
                sleep(3000);
                continue;
            }

            // On success the serial number is handed out and the method still waits 3 s before
            // returning true.
            checkConnectionStatusUpdater.receivedSerialNumber(CADSerialNumber);
            sleep(3000);
            return true;
        }
        return false;
    }

    /**
     * Writes the outcome as a warning-level log entry under TAG.
     */
    private void logCurrentStatus(Context context, String text) {
        Logger.instance().w(TAG, text);
    }

    /**
     * Runs the whole provisioning: CSR, download via the configured transport, verification and
     * storage. It returns true only when the chain was verified, saved and passed the consistency
     * check. Cancelling before the CSR step leaves the CSR null and is logged as a bad CSR.
     */
    public boolean downloadCertificates(Context context) {
        String CSR = null;
        if (!canceller.cancelled()) {
            CSR = generateCSR(statusUpdater);
        }
        if (CSR == null || CSR.isEmpty()) {
            logCurrentStatus(context, "ERROR: Bad CSR");
            return false;
        }

        boolean result = false;
        if (!canceller.cancelled()) {
            if (downloadFrom == DownloadFrom.CAD) {
                result = downloadFromCAD(context, CSR);
            } else if (downloadFrom == DownloadFrom.REMOTE_CA) {
                result = downloadFromRemoteCA(context, CSR);
            }
        }

        logCurrentStatus(context, result ? "SUCCESS" : "ERROR: Download CA");
        return result;
    }

    /**
     * Returns null when key pair generation fails. If only CSR generation fails it also returns
     * null, but the new keyPair stays in the field until the next run.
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
     * Asks the CAD over serial for the chain matching the CSR. If cancelled first, certificates
     * stays null and checkNewCertificates reports certsReceiveError.
     */
    private boolean downloadFromCAD(Context context, String CSR) {
        statusUpdater.beforeDownloadCertificates();
        sleep(1000);

        List<String> certificates = null;
        // No connection callback is needed here, so CADLogic gets null.
        CADLogic cadLogic = new CADLogic(null);
        try {
            if (!canceller.cancelled()) {
                certificates = cadLogic.requestCerts(CSR);
            }
        } catch (SerialTimeoutException | SerialDataWriteException | SerialDataReadException | CADMissedSTXException | CADFrameException | CADMissedACKException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            statusUpdater.downloadResponseError(e.getErrorCode());
            sleep(3000);
            return false;
        } catch (SerialHardwareException | SerialOpenException | SerialInvalidParamsException | SerialNotOpenedException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            statusUpdater.downloadLinkError(e.getErrorCode());
            sleep(3000);
            return false;
        }
        return checkNewCertificates(context, certificates);
    }

    /**
     * Sends the CSR to the remote certification authority and rebuilds its three PEM strings into
     * the same indexed list the CAD path returns.
     */
    private boolean downloadFromRemoteCA(Context context, String CSR) {
        statusUpdater.beforeDownloadCertificates();
        sleep(1000);

        CACertRequestMessage caCertRequestMessage = new CACertRequestMessage();
        caCertRequestMessage.setCsr(CSR);

        CAResponseMessage caCertsResponse = null;
        if (!canceller.cancelled()) {
            try {
                caCertsResponse = CertificationAuthorityService.INSTANCE.getCert(caCertRequestMessage);
            } catch (Exception e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                // Any exception from the service is reported without an error code, since none is
                // available from a generic exception.
                statusUpdater.downloadResponseError(null);
                sleep(3000);
                return false;
            }
        }

        // A skipped request (cancel) leaves the response null and lands here as a response error.
        if (caCertsResponse == null || !caCertsResponse.isSuccess() || caCertsResponse.getCert() == null) {
            statusUpdater.downloadResponseError(null);
            sleep(3000);
            return false;
        }

        String rootCertificate = caCertsResponse.getCert().getRootCertificate();
        String cadCertificate = caCertsResponse.getCert().getCadCertificate();
        String termCertificate = caCertsResponse.getCert().getCertificate();
        // ArrayList.add(index, value) needs index <= size, so these adds must run in ascending
        // index order 0, 1, 2; adding root first would throw IndexOutOfBoundsException.
        List<String> certificates = new ArrayList<>(3);
        certificates.add(TERM_CERT_INDEX, termCertificate);
        certificates.add(CAD_CERT_INDEX, cadCertificate);
        certificates.add(ROOT_CERT_INDEX, rootCertificate);
        return checkNewCertificates(context, certificates);
    }

    /**
     * Validates, parses, verifies and stores a downloaded chain. Only after every signature check
     * passes are the certificates and key pair saved, and any save or consistency failure triggers
     * clearNewCertificatesAndKeys before returning false.
     */
    private boolean checkNewCertificates(Context context, List<String> certificates) {
        if (!notEmptyChain(certificates)) {
            statusUpdater.certsReceiveError();
            sleep(3000);
            return false;
        } else {
            statusUpdater.certsReceivedSuccess();
            sleep(3000);
        }

        try {
            // A parse failure in any of the three aborts the run; fields parsed before the failure
            // keep their new values.
            rootCertificate = BaseRKLUtils.getCertificateFromPemReader(new StringReader(certificates.get(ROOT_CERT_INDEX)));
            cadCertificate = BaseRKLUtils.getCertificateFromPemReader(new StringReader(certificates.get(CAD_CERT_INDEX)));
            terminalCertificate = BaseRKLUtils.getCertificateFromPemReader(new StringReader(certificates.get(TERM_CERT_INDEX)));
        } catch (Exception ignored) {
            Logger.instance().e(TAG, Log.getStackTraceString(ignored));
            statusUpdater.certsReceiveError();
            sleep(3000);
            return false;
        }

        statusUpdater.certsAuth();
        sleep(2000);

        // True when the stored root did not verify and the new root must be written; this flag
        // also decides whether the rollback deletes the root.
        boolean needReplaceOldRoot;
        if (!canceller.cancelled()) {
            try {
                needReplaceOldRoot = checkNewCertificates(context);
            } catch (RootCertificateBlacklistException | CADCertificateSignatureException | TerminalCertificateSignatureException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                statusUpdater.certsAuthError(e.getErrorCode());
                sleep(3000);
                return false;
            }
        } else {
            return false;
        }

        try {
            saveCertificatesAndKeys(context, needReplaceOldRoot);
        } catch (CADCertificateNotExistsException | RootCertificateSaveException
                | TerminalCertificateNotExistsException | CADCertificateSaveException
                | TerminalCertificateSaveException | RootCertificateNotExistsException
                | TerminalCertificateSignatureException | CADCertificateSignatureException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            // Rollback runs after a partial save as well, so whatever was written before the
            // failing step is removed.
            clearNewCertificatesAndKeys(context, needReplaceOldRoot);
            statusUpdater.certsAuthError(e.getErrorCode());
            sleep(3000);
            return false;
        } catch (SavePublicKeyException | SavePrivateKeyException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            clearNewCertificatesAndKeys(context, needReplaceOldRoot);
            // Key save failures carry no code of their own, so a fixed RKL error code is reported
            // instead.
            statusUpdater.certsAuthError(RKLErrors.ERROR_SAVE_KEYS);
            sleep(3000);
            return false;
        }

        // Re-checks the stored material as a whole through RKLUtils after saving; a mismatch is
        // rolled back like a save error.
        if (!RKLUtils.checkCertificatesAndKeys(context)) {
            clearNewCertificatesAndKeys(context, needReplaceOldRoot);
            statusUpdater.certsAuthError(RKLErrors.ERROR_NOT_CONSIST);
            sleep(3000);
            return false;
        }

        statusUpdater.certsAuthSuccess();
        sleep(3000);

        statusUpdater.certsAllSuccess();
        sleep(3000);
        return true;
    }

    /**
     * True only for exactly three entries, each non-null and non-empty; a list of four valid
     * strings is rejected because of its size.
     */
    private boolean notEmptyChain(List<String> certificates) {
        boolean notNullAndCorrectSize = certificates != null && certificates.size() == 3;
        return notNullAndCorrectSize &&
                certificates.get(ROOT_CERT_INDEX) != null && !certificates.get(ROOT_CERT_INDEX).isEmpty() &&
                certificates.get(CAD_CERT_INDEX) != null && !certificates.get(CAD_CERT_INDEX).isEmpty() &&
                certificates.get(TERM_CERT_INDEX) != null && !certificates.get(TERM_CERT_INDEX).isEmpty();
    }

    /**
     * Checks the chain from the top down. The new root must pass the fingerprint check, the CAD
     * certificate must be signed by the new root, and the terminal certificate must be signed by
     * the CAD certificate. Any exception in building a verifier is mapped to the signature
     * exception for that link. Returns true only when verifying the stored root threw, meaning the
     * new root should replace it.
     */
    private boolean checkNewCertificates(Context context) throws
            RootCertificateBlacklistException, CADCertificateSignatureException, TerminalCertificateSignatureException {
        if (!RKLUtils.checkCertificateFingerprint(rootCertificate)) {
            throw new RootCertificateBlacklistException();
        }

        try {
            Certificate child = cadCertificate;
            Certificate parent = rootCertificate;
            X509CertificateHolder childCertHolder = new X509CertificateHolder(child);
            X509CertificateHolder parentCertHolder = new X509CertificateHolder(parent);
            if (!childCertHolder.isSignatureValid(new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(parentCertHolder))) {
                throw new CADCertificateSignatureException();
            }
        } catch (Exception ignored) {
            throw new CADCertificateSignatureException();
        }

        try {
            Certificate child = terminalCertificate;
            Certificate parent = cadCertificate;
            X509CertificateHolder childCertHolder = new X509CertificateHolder(child);
            X509CertificateHolder parentCertHolder = new X509CertificateHolder(parent);
            if (!childCertHolder.isSignatureValid(new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(parentCertHolder))) {
                throw new TerminalCertificateSignatureException();
            }
        } catch (Exception e) {
            throw new TerminalCertificateSignatureException();
        }

        boolean needReplaceOldRoot = false;
        try {
            RKLUtils.verifyRootCertificate(context);
        } catch (Exception ignored) {
            needReplaceOldRoot = true;
        }

        // When a valid root is already stored, the new CAD certificate must also be signed by that
        // stored root, so a chain from a different root is rejected instead of replacing it. A
        // missing stored root skips this check. Any other failure, including the exception thrown
        // inside this try, leaves as CADCertificateSignatureException.
        if (!needReplaceOldRoot) {
            try {
                Certificate child = cadCertificate;
                Certificate parent = RKLUtils.getRootCertX509(context);
                X509CertificateHolder childCertHolder = new X509CertificateHolder(child);
                X509CertificateHolder parentCertHolder = new X509CertificateHolder(parent);
                if (!childCertHolder.isSignatureValid(new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(parentCertHolder))) {
                    throw new TerminalCertificateSignatureException();
                }
            } catch (RootCertificateNotExistsException ignored) {
            } catch (Exception e) {
                throw new CADCertificateSignatureException();
            }
        }
        return needReplaceOldRoot;
    }

    /**
     * Saves the root only when replacing it, then CAD, then terminal, then the key pair. The first
     * exception stops the remaining saves, and the caller rolls back.
     */
    private void saveCertificatesAndKeys(Context context, boolean needReplaceRoot) throws
            RootCertificateSaveException, TerminalCertificateSaveException, CADCertificateNotExistsException,
            TerminalCertificateSignatureException, TerminalCertificateNotExistsException, RootCertificateNotExistsException,
            CADCertificateSaveException, CADCertificateSignatureException, SavePublicKeyException, SavePrivateKeyException {
        if (needReplaceRoot) {
            RKLUtils.saveRootCertificate(context, BaseRKLUtils.getPemFromCertificate(rootCertificate));
        }
        RKLUtils.saveCADCertificate(context, BaseRKLUtils.getPemFromCertificate(cadCertificate));
        RKLUtils.saveTerminalCertificate(context, BaseRKLUtils.getPemFromCertificate(terminalCertificate));
        AbstractTerminal.getInstance().getCryptoDevice().getRKL().saveKeyPair(context, keyPair);
    }

    /**
     * Mirrors the save order; the root is deleted only when this run wrote it, so a previously
     * valid stored root is left in place.
     */
    private void clearNewCertificatesAndKeys(Context context, boolean needReplaceOldRoot) {
        if (needReplaceOldRoot) {
            RKLUtils.deleteRootCertificate(context);
        }
        RKLUtils.deleteCADCertificate(context);
        RKLUtils.deleteTerminalCertificate(context);
        RKLUtils.clearKeyPair(context);
    }

    /**
     * Pauses the worker thread so each status stays visible; an interrupt is only logged and the
     * flow continues, since cancellation is signalled through Canceller.
     */
    private void sleep(int timeout) {
        try {
            Thread.sleep(timeout);
        } catch (Exception ignored) {
            Logger.instance().e(TAG, Log.getStackTraceString(ignored));
        }
    }
}
