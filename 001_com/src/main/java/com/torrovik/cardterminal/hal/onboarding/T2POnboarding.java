/*
 * Carries out terminal onboarding against a certification authority service and checks the
 * certificates it left behind. loadCertificates runs two requests: an init request that returns a
 * nonce and a CA chain, then a certificate request that carries a CSR, a key-attestation PEM and
 * an encrypted token. check reloads the stored root, CAD and terminal certificates, verifies their
 * chain, the private key and the expiry dates. Subclasses supply the requests, key generation and
 * response handling through abstract hooks, and can use the helpers createFirstRequest,
 * createSecondRequest and checkNewCertificates. A static lock flag makes loadCertificates and
 * check wait for each other across all instances, and the certificate and key-pair fields carry
 * state between these helpers.
 */
package com.torrovik.cardterminal.hal.onboarding;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.EncryptException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.torrovik.cardterminal.service.CAInitRequestMessage;
import com.torrovik.cardterminal.service.CAT2PCertRequestMessage;
import com.torrovik.cardterminal.service.CAT2PResponseMessage;
import com.torrovik.cardterminal.service.T2PCertificationAuthorityService;
import com.torrovik.common.Files;
import com.torrovik.common.Protocol;
import com.torrovik.common.exceptions.IncorrectAddressException;
import com.torrovik.common.exceptions.NetworkErrors;
import com.torrovik.common.exceptions.NotInitializedException;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.Translator;
import com.sdk.common.dexprotector.loader.IntegrityFailureHandler;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.BaseRKLUtils;
import com.sdk.common.rkl.HashSum;
import com.sdk.common.rkl.KeyStoreEncrypter;
import com.sdk.common.rkl.OnboardingException;
import com.sdk.common.rkl.RKLFilesUtils;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.exception.CADCertificateNotExistsException;
import com.sdk.common.rkl.exception.CADCertificateSaveException;
import com.sdk.common.rkl.exception.CADCertificateSignatureException;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.RootCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateSignatureException;
import com.sdk.common.rkl.onboarding.Onboarding;
import com.sdk.common.rkl.onboarding.StatusUpdater;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public abstract class T2POnboarding implements Onboarding {
    protected StatusUpdater statusUpdater;

    /**
     * Pairs each schema with a fixed code string, returned by value(): LIGHT gives "P3" and FULL
     * gives "P1".
     */
    public enum Schema {
        LIGHT("P3"), FULL("P1");

        String value;

        Schema(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Public and static, so it is shared by every instance. getToken marks the token as incorrect
     * for a missing or empty token file only while this is true; nothing in this class sets it.
     */
    public static AtomicBoolean debugTokenBeenCreated = new AtomicBoolean(false);
    /**
     * Static, so one flag covers every instance and subclass. waitLock raises it with
     * compare-and-set, and loadCertificates and check clear it in their finally blocks.
     */
    private static AtomicBoolean lock = new AtomicBoolean(false);
    private Context context;
    private Certificate rootCertificate;
    private Certificate cadCertificate;
    private Certificate termCertificate;
    /**
     * Filled by generateCSR while the second request is built. saveCertificatesAndKeys writes it
     * to the RKL store only for OnboardingFull instances, so it holds the pair from the most
     * recent createSecondRequest call.
     */
    private PEMKeyPair keyPair;
    /**
     * Set by the private checkNewCertificates: true when the stored root failed verification, so
     * the new root replaces it. loadCertificates passes the value the field holds at that moment
     * to checkSecondResponse.
     */
    private boolean needReplaceOldRoot;

    public T2POnboarding(Context context) {
        this.context = context;
    }

    @Override
    public void loadCertificates() throws OnboardingException, NetworkException {
        // Progress text goes through diagnosticMessage, which does nothing unless a subclass
        // overrides it.
        diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_START_LOAD_CERTS"));
        log("LOAD_CERTS", "Start load");
        // waitLock returns once this thread has switched the shared flag from false to true, or
        // early if the thread is interrupted. The set(true) that follows raises the flag in both
        // cases before any work starts.
        waitLock();
        log("LOAD_CERTS", "End wait lock");
        lock.set(true);
        log("LOAD_CERTS", "locked");

        try {
            log("LOAD_CERTS", "Run beforeLoadCerts");
            beforeLoadCerts();
            log("LOAD_CERTS", "CA-Service init");

            try {
                // The CA service must be initialised before either request. An address it rejects
                // is reported as an unknown-host network error instead of an onboarding error.
                T2PCertificationAuthorityService.getInstance().init(context);
            } catch (IncorrectAddressException e) {
                throw new NetworkException(NetworkErrors.UNKNOWN_HOST);
            }

            try {
                log("LOAD_CERTS", "Before init request");
                diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_BEFORE_INIT"));
                // The subclass builds and sends the init request. Any response that is not a
                // success becomes a generic NETWORK error, so the rest of the flow only runs on a
                // successful reply.
                CAT2PResponseMessage caInitResponse = makeFirstRequest(context);
                log("LOAD_CERTS", "After init request");
                if (!caInitResponse.isSuccess()) {
                    log("LOAD_CERTS", "Init is ERROR");
                    throw new NetworkException(NetworkErrors.NETWORK);
                }

                log("LOAD_CERTS", "Init is success");
                diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_AFTER_INIT"));
                String nonce = caInitResponse.getData().getNonce();
                // The caPem text must list the root first and the CA certificate second;
                // getCertificateChain keeps the PEM order.
                Certificate[] certificatesCA = getCertificateChain(caInitResponse.getData().getCaPem());
                Certificate caRootCertificate = certificatesCA[0];
                Certificate caCertificate = certificatesCA[1];
                log("LOAD_CERTS", "Inited certificate chain");
                // The received root is accepted only if its fingerprint matches RKLUtils' check;
                // its signature is not verified here.
                boolean checkedRoot = RKLUtils.checkCertificateFingerprint(caRootCertificate);
                if (!checkedRoot) {
                    log("LOAD_CERTS", "CA-Root-Cert Fingerprint ERROR");
                    throw new OnboardingException(OnboardingErrors.ROOT_CERT_SIGNATURE);
                }

                if (caCertificate == null) {
                    log("LOAD_CERTS", "CA-Cert not exists ERROR");
                    throw new OnboardingException(OnboardingErrors.CAD_CERT_NOT_EXISTS);
                } else {
                    boolean checkedCA;
                    try {
                        log("LOAD_CERTS", "Checking signature ca-cert");
                        // The received CA certificate is checked against the generic root stored
                        // on the device, not against the root that came in the same response.
                        // Signature library errors are mapped to the same CAD_CERT_SIGNATURE code
                        // as a failed check.
                        checkedCA = BaseRKLUtils.checkSignature(caCertificate, RKLFilesUtils.getRootGenericCertificate(context));
                        if (!checkedCA) {
                            log("LOAD_CERTS", "ERROT checking signature ca-cert");
                            throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
                        } else {
                            log("LOAD_CERTS", "Checking signature ca-cert is success");
                        }
                    } catch (CertException | OperatorCreationException e) {
                        log("LOAD_CERTS", "ERROR CA-CERT: " + e.getClass().getSimpleName() + "; Message: " + e.getMessage());
                        throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
                    }
                }

                log("LOAD_CERTS", "Before cert request");
                // beforeCertRequest runs after both CA certificates have passed their checks and
                // before the certificate request is built.
                beforeCertRequest(context);
                diagnosticMessage(Translator.getInstance().get("ONBOARDING_MESSAGE_BEFORE_GETCERTS"));
                // The nonce from the init response and the checked CA certificate go into the
                // second request. createSecondRequest encrypts the token with this certificate's
                // public key and uses the nonce as the attestation challenge.
                CAT2PResponseMessage caCertsResponse = makeSecondRequest(context, nonce, caCertificate);
                log("LOAD_CERTS", "After cert request");
                if (!caCertsResponse.isSuccess()) {
                    throw new NetworkException(NetworkErrors.NETWORK);
                }

                // The subclass parses and stores the returned certificates. checkNewCertificates
                // may overwrite needReplaceOldRoot during this call, after the argument has
                // already been read.
                checkSecondResponse(caCertsResponse, context, needReplaceOldRoot);
            } catch (NotInitializedException e) {
                log("LOAD_CERTS", "NotInitializedException");
                throw new OnboardingException(OnboardingErrors.CA_SERVICE_NOT_INITED);
            } catch (RootCertificateNotExistsException e) {
                log("LOAD_CERTS", "RootCertificateNotExistsException");
                throw new OnboardingException(OnboardingErrors.ROOT_CERT_NOT_EXISTS);
            } catch (ProviderException e) {
                log("LOAD_CERTS", "java security exeption " + e.toString());
                throw new OnboardingException(OnboardingErrors.JWS_GEN_FAIL);
            }
        } finally {
            // The finally block clears the shared flag on success and on every exception, so a
            // caller waiting in waitLock can continue.
            lock.set(false);
            log("LOAD_CERTS", "unlocked");
        }
    }

    @Override
    public void check() throws OnboardingException {
        log("CHECK", "Start check");
        waitLock();
        lock.set(true);
        try {
            // The terminal serial number (VSN) must be present. A null or empty value stops the
            // check before any certificate is read.
            String vsn = AbstractTerminal.getInstance().getSN();

            if (vsn == null || vsn.isEmpty()) {
                throw new OnboardingException(OnboardingErrors.VSN_NOT_FOUND);
            }

            // A VSN whose hash differs from the stored hash is reported to
            // IntegrityFailureHandler, but the check goes on.
            if (!HashSum.compare(context, HashSum.Key.VSN, vsn)) {
                new IntegrityFailureHandler().report(8, (byte) 0x80);
            }

            // loadCerts fills the three certificate fields that verifyCertificates and the expiry
            // checks then read, so it must run first.
            loadCerts(context);
            verifyCertificates();
            if(! AbstractTerminal.getInstance().getCryptoDevice().getRKL().hasPrivateKey(context)) {
                throw new OnboardingException(OnboardingErrors.KEY_PAIR_NOT_EXISTS);
            }
            // Expiry is checked in the order root, CAD, terminal. When several have expired, the
            // first one in that order decides the error code.
            checkExpireCertificate(rootCertificate, OnboardingErrors.ROOT_CERT_EXPIRE);
            checkExpireCertificate(cadCertificate, OnboardingErrors.CAD_CERT_EXPIRE);
            checkExpireCertificate(termCertificate, OnboardingErrors.TERM_CERT_EXPIRE);
        } finally {
            lock.set(false);
        }

    }

    /**
     * Compares the end date in milliseconds with the current time. A certificate whose end instant
     * equals the current millisecond counts as not expired; one that ended 1 ms earlier counts as
     * expired.
     */
    protected static boolean isExpireCertificate(Certificate certificate) {
        Date checkDate = new Date();
        long currentDate = checkDate.getTime();
        long certificateEndDate = certificate.getEndDate().getDate().getTime();
        return certificateEndDate < currentDate;
    }

    /**
     * Reads the stored root, CAD and terminal certificates in that order and stops at the first
     * missing one with its own error code. Fields loaded before the failure keep their new values.
     */
    protected void loadCerts(Context context) throws OnboardingException {
        try {
            rootCertificate = RKLFilesUtils.getRootCertificate(context);
        } catch (RootCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.ROOT_CERT_NOT_EXISTS);
        }

        try {
            cadCertificate = RKLFilesUtils.getCADCertificate(context);
        } catch (CADCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_NOT_EXISTS);
        }

        try {
            termCertificate = RKLFilesUtils.getTerminalCertificate(context);
        } catch (TerminalCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_NOT_EXISTS);
        }
    }

    /**
     * Empty hook that subclasses can override to show the translated progress messages
     * loadCertificates sends.
     */
    protected void diagnosticMessage(String message) {
    }

    /**
     * Empty hook, run under the lock before the CA service is initialised; an OnboardingException
     * thrown here ends loadCertificates.
     */
    protected void beforeLoadCerts() throws OnboardingException {
    }

    /**
     * Called by createFirstRequest after all fields of the init message are set and before they
     * are logged, so a subclass can add or change fields.
     */
    protected abstract void afterCreateInitRequest(CAInitRequestMessage msg) throws OnboardingException;

    /**
     * Called by createSecondRequest after nonce, CSR, PEM and token are set and before the message
     * is logged.
     */
    protected abstract void afterCreateCertRequest(CAT2PCertRequestMessage msg) throws OnboardingException;

    protected abstract void beforeCertRequest(Context context) throws OnboardingException;

    /**
     * Called through generateCSR. The returned pair is kept in the keyPair field and used for the
     * CSR.
     */
    protected abstract PEMKeyPair generateKeyPair(Context context) throws OnboardingException;

    /**
     * Must send the init request and return the reply. loadCertificates reads the nonce and caPem
     * from its data only when isSuccess() is true.
     */
    protected abstract CAT2PResponseMessage makeFirstRequest(Context context) throws OnboardingException, NotInitializedException, NetworkException;

    /**
     * Receives the nonce and the CA certificate that passed its checks in loadCertificates, and
     * returns the certificate-request reply.
     */
    protected abstract CAT2PResponseMessage makeSecondRequest(Context context, String nonce, Certificate caCertificate) throws OnboardingException, NotInitializedException, NetworkException;

    /**
     * Handles a successful certificate reply. needReplaceOldRoot is the field's value at the time
     * loadCertificates makes the call.
     */
    protected abstract void checkSecondResponse(CAT2PResponseMessage caCertsResponse, Context context, boolean needReplaceOldRoot) throws OnboardingException;

    /**
     * Adds a scheme prefix only when the URI does not already contain the protocol value anywhere.
     * For example, "host:8080" becomes the protocol value followed by "://host:8080".
     */
    protected void saveHostUri(Context context, String uri) {
        if (!uri.contains(Protocol.HTTP.value())) {
            uri = Protocol.HTTP.value() + "://" + uri;
        }

        File file = new File(FilesUtils.getConffilesDir(context), Files.Name.CONF_FILE_HOST_URI.fileName());
        try {
            // The URI is encrypted with the KeyStoreEncrypter instance, stored as a hex string,
            // and its plain-text hash is saved in HashSum preferences so it can be compared later.
            // Any failure is reported to IntegrityFailureHandler and then swallowed, so callers
            // get no exception.
            byte[] encryptedData = KeyStoreEncrypter.getInstance().encrypt(uri.getBytes());
            FilesUtils.saveFile(file, ByteUtils.bytesToHexString(encryptedData));
            HashSum.Preferences.save(context, HashSum.Key.HOST_URI, HashSum.calculate(uri));
        } catch (Exception e) {
            new IntegrityFailureHandler().report(8, (byte) 0x80);
            e.printStackTrace();
        }
    }

    /**
     * Creates an RSA 2048-bit signing key under alias "Key1" in the Android key store, with an
     * attestation challenge taken from the nonce. It returns the certificate chain for that alias
     * as PEM text.
     */
    protected String getKAPem(String nonce) throws OnboardingException {
        int keySize = 2048;
        String alias = "Key1";
        byte[] ka_att = new byte[128];
        final String KEYSTORE_TYPE = "AndroidKeyStore";
        final String ALGORITHM_TYPE = KeyProperties.KEY_ALGORITHM_RSA;
        byte[] challenge = nonce.getBytes();
        // The attestation challenge is the last 128 bytes of the nonce
        System.arraycopy(challenge, nonce.length() - ka_att.length, ka_att, 0, ka_att.length);
        KeyPairGenerator kpg = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                kpg = KeyPairGenerator.getInstance(ALGORITHM_TYPE, KEYSTORE_TYPE);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new OnboardingException(OnboardingErrors.KA_FAIL_GEN_KEY_PAIR);
        }


        // The key spec is built only on API 24 (N) and later. It requires user authentication
        // within 300 seconds and, on API 28 (P) and later, asks for StrongBox-backed storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            KeyGenParameterSpec.Builder parameterSpecBuilder = new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4))
                    .setUserAuthenticationValidityDurationSeconds(300)
                    .setAttestationChallenge(ka_att);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                parameterSpecBuilder.setIsStrongBoxBacked(true);
            }

            try {
                if (kpg != null) {
                    kpg.initialize(parameterSpecBuilder.build());
                } else {
                    // A generator that could not be created is reported as the same
                    // KA_FAIL_GEN_KEY_PAIR code used for provider and parameter errors.
                    throw new OnboardingException(OnboardingErrors.KA_FAIL_GEN_KEY_PAIR);
                }
            } catch (InvalidAlgorithmParameterException e) {
                throw new OnboardingException(OnboardingErrors.KA_FAIL_GEN_KEY_PAIR);
            }
        }

        // On P and later, a device without StrongBox makes generation throw
        // StrongBoxUnavailableException. The generator is then re-initialised with the same spec
        // minus StrongBox and generation runs once more.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                kpg.generateKeyPair();
            } catch (StrongBoxUnavailableException e) {
                // Retry without StrongBox
                KeyGenParameterSpec.Builder parameterSpecBuilderNonStrongBox = new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4))
                        .setUserAuthenticationValidityDurationSeconds(300)
                        .setAttestationChallenge(ka_att);

                try {
                    kpg.initialize(parameterSpecBuilderNonStrongBox.build());
                } catch (InvalidAlgorithmParameterException e1) {
                    throw new OnboardingException(OnboardingErrors.KA_FAIL_GEN_KEY_PAIR);
                }

                kpg.generateKeyPair();
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below P no StrongBox was requested, so the key is generated directly.
            kpg.generateKeyPair();
        }

        KeyStore keyStore;

        try {
            keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            // load(null) opens the Android key store so the attestation chain of the new key can
            // be read back.
            keyStore.load(null);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            throw new OnboardingException(OnboardingErrors.KA_FAIL_LOAD_KEY_STORE);
        }

        java.security.cert.Certificate[] certificateChain;

        try {
            // The chain for the alias starts with the new key's attestation certificate, followed
            // by its issuers.
            certificateChain = keyStore.getCertificateChain(alias);
        } catch (KeyStoreException e) {
            throw new OnboardingException(OnboardingErrors.KA_FAIL_LOAD_CHAIN);
        }

        // Each certificate is written as its own PEM block, with two line breaks after each. A
        // writer IOException is printed and that certificate is skipped, while an encoding failure
        // aborts with KA_FAIL_CERT_ENCODE.
        StringBuilder sb = new StringBuilder();
        for (java.security.cert.Certificate certificate : certificateChain) {
            try {
                PemObject pemObject;
                pemObject = new PemObject("CERTIFICATE", certificate.getEncoded());
                StringWriter stringWriter = new StringWriter();
                PemWriter pemWriter = new PemWriter(stringWriter);
                pemWriter.writeObject(pemObject);
                pemWriter.flush();
                String pemCertificate = stringWriter.toString();
                sb.append(pemCertificate).append("\n\n");
            } catch (CertificateEncodingException e) {
                throw new OnboardingException(OnboardingErrors.KA_FAIL_CERT_ENCODE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Reads PEM blocks one after another until none remain and parses each body as an X.509
     * certificate structure, keeping the input order. Input with no PEM blocks returns an empty
     * array, and a read failure becomes INVALID_PEM.
     */
    protected org.bouncycastle.asn1.x509.Certificate[] getCertificateChain(String certString) throws OnboardingException {
        org.bouncycastle.asn1.x509.Certificate[] certificates = new org.bouncycastle.asn1.x509.Certificate[0];
        ArrayList<Certificate> certCollection = new ArrayList<>();
        PemObject pemObject = null;
        PEMParser certParser = new PEMParser(new StringReader(certString));

        try {
            while ((pemObject = certParser.readPemObject()) != null) {
                Certificate cert = Certificate.getInstance(pemObject.getContent());
                certCollection.add(cert);
            }
        } catch (IOException e) {
            throw new OnboardingException(OnboardingErrors.INVALID_PEM);
        }

        return certCollection.toArray(certificates);
    }

    /**
     * Accepts exactly three non-null certificates in the order root, CAD, terminal and writes them
     * into the fields. It verifies and saves them, then returns the result of
     * RKLUtils.checkCertificatesAndKeys. Any other chain returns false and leaves the fields and
     * files unchanged.
     */
    protected boolean checkNewCertificates(Context context, Certificate[] certificateChain) throws OnboardingException {
        if (notEmptyChain(certificateChain)) {
            rootCertificate = certificateChain[0];
            cadCertificate = certificateChain[1];
            termCertificate = certificateChain[2];
            needReplaceOldRoot = checkNewCertificates(context);
            saveCertificatesAndKeys(context, needReplaceOldRoot);
            return RKLUtils.checkCertificatesAndKeys(context);
        }

        return false;
    }

    /**
     * Writes the root file only when it is being replaced, but always writes the CAD and terminal
     * certificates. Each RKL exception maps to its own onboarding code, so a failure partway
     * leaves the earlier files already written.
     */
    private void saveCertificatesAndKeys(Context context, boolean needReplaceOldRoot) throws OnboardingException {
        try {
            if (needReplaceOldRoot)
                RKLUtils.saveRootCertificate(context, BaseRKLUtils.getPemFromCertificate(rootCertificate));

            RKLUtils.saveCADCertificate(context, BaseRKLUtils.getPemFromCertificate(cadCertificate));
            RKLUtils.saveTerminalCertificate(context, BaseRKLUtils.getPemFromCertificate(termCertificate));
        } catch (RootCertificateSaveException e) {
            throw new OnboardingException(OnboardingErrors.ROOT_CERT_NOT_SAVED);
        } catch (RootCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.ROOT_CERT_NOT_EXISTS);
        } catch (CADCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_NOT_EXISTS);
        } catch (CADCertificateSignatureException e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
        } catch (CADCertificateSaveException e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_NOT_SAVED);
        } catch (TerminalCertificateSaveException e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_NOT_SAVED);
        } catch (TerminalCertificateSignatureException e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_SIGNATURE);
        } catch (TerminalCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_NOT_EXISTS);
        }


        try {
            // Only the OnboardingFull subclass saves the key pair created for the CSR; other
            // subclasses skip this step.
            if(this instanceof OnboardingFull) {
                AbstractTerminal.getInstance().getCryptoDevice().getRKL().saveKeyPair(context, keyPair);
            }
        } catch (SavePublicKeyException e) {
            throw new OnboardingException(OnboardingErrors.PUBLIC_KEY_NOT_SAVED);
        } catch (SavePrivateKeyException e) {
            throw new OnboardingException(OnboardingErrors.PRIVATE_KEY_NOT_SAVED);
        }
    }

    /**
     * Deletes the same files saveCertificatesAndKeys wrote: the root only when it was replaced,
     * while the key pair is cleared for every subclass.
     */
    protected void clearNewCertificatesAndKeys(Context context, boolean needReplaceOldRoot) {
        if (needReplaceOldRoot)
            RKLUtils.deleteRootCertificate(context);

        RKLUtils.deleteCADCertificate(context);

        RKLUtils.deleteTerminalCertificate(context);

        RKLUtils.clearKeyPair(context);
    }

    /**
     * Requires a length of exactly 3, so a chain of 2 or 4 certificates is rejected even if none
     * is null.
     */
    private boolean notEmptyChain(org.bouncycastle.asn1.x509.Certificate[] certificates) {
        if (certificates == null || certificates.length != 3) {
            return false;
        }

        return certificates[0] != null && certificates[1] != null && certificates[2] != null;
    }

    /**
     * Checks the new chain in order: root fingerprint, CAD signed by the new root, terminal signed
     * by the CAD. OnboardingExceptions thrown inside the try blocks are caught by the generic
     * catch and rethrown with the same code.
     */
    private boolean checkNewCertificates(Context context) throws OnboardingException {
        boolean checkedCt;

        if (!RKLUtils.checkCertificateFingerprint(rootCertificate))
            throw new OnboardingException(OnboardingErrors.ROOT_CERT_SIGNATURE);

        try {
            checkedCt = BaseRKLUtils.checkSignature(cadCertificate, rootCertificate);
            if (!checkedCt)
                throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
        } catch (Exception e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
        }

        try {
            checkedCt = BaseRKLUtils.checkSignature(termCertificate, cadCertificate);
            if (!checkedCt)
                throw new OnboardingException(OnboardingErrors.TERM_CERT_SIGNATURE);
        } catch (Exception e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_SIGNATURE);
        }

        boolean checkOldRoot = false;
        try {
            // Any exception while verifying the stored root marks it unusable. The method then
            // returns true, and the new root is saved over it.
            RKLUtils.verifyRootCertificate(context);
        } catch (Exception e) {
            checkOldRoot = true;
        }

        if (!checkOldRoot) {
            // While the stored root is still valid, the new CAD must also verify against it. A
            // missing stored root is ignored here, leaving the result false.
            try {
                Certificate oldRootCertificate = RKLUtils.getRootCertX509(context);
                checkedCt = BaseRKLUtils.checkSignature(cadCertificate, oldRootCertificate);
                if (!checkedCt)
                    throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
            } catch (RootCertificateNotExistsException ignored) {
            } catch (Exception e) {
                throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
            }
        }

        return checkOldRoot;
    }

    /**
     * Runs the same fingerprint and signature checks as the private checkNewCertificates, but on
     * the stored certificates and without comparing against an older root.
     */
    private void verifyCertificates() throws OnboardingException {
        boolean checkedCt;

        if (!RKLUtils.checkCertificateFingerprint(rootCertificate)) {
            throw new OnboardingException(OnboardingErrors.ROOT_CERT_SIGNATURE);
        }

        try {
            checkedCt = BaseRKLUtils.checkSignature(cadCertificate, rootCertificate);
            if (!checkedCt) {
                throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
            }

        } catch (Exception e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_SIGNATURE);
        }

        try {
            checkedCt = BaseRKLUtils.checkSignature(termCertificate, cadCertificate);

            if (!checkedCt) {
                throw new OnboardingException(OnboardingErrors.TERM_CERT_SIGNATURE);
            }

        } catch (Exception e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_SIGNATURE);
        }

    }

    /**
     * Turns an expired certificate into the error code the caller chose for that certificate.
     */
    private void checkExpireCertificate(Certificate certificate, OnboardingErrors onboardingErrors) throws OnboardingException {
        if (isExpireCertificate(certificate)) {
            throw new OnboardingException(onboardingErrors);
        }
    }

    @SuppressLint("MissingPermission")
    protected CAInitRequestMessage createFirstRequest(Context context) throws OnboardingException {
        CAInitRequestMessage message = new CAInitRequestMessage();
        Certificate genericRoot = null;
        Certificate genericCAD = null;
        Certificate genericTerm = null;

        try {
            genericRoot = RKLFilesUtils.getRootGenericCertificate(context);
        } catch (RootCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.ROOT_CERT_NOT_EXISTS);
        }

        try {
            genericCAD = RKLFilesUtils.getCADGenericCertificate(context);
        } catch (CADCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.CAD_CERT_NOT_EXISTS);
        }

        try {
            genericTerm = RKLFilesUtils.getTerminalGenericCertificate(context);
        } catch (TerminalCertificateNotExistsException e) {
            throw new OnboardingException(OnboardingErrors.TERM_CERT_NOT_EXISTS);
        }

        String vsn = AbstractTerminal.getInstance().getSN();

        // A VSN hash mismatch and a bad generic-root fingerprint are each reported to
        // IntegrityFailureHandler with different codes, but the request is still built.
        if (!HashSum.compare(context, HashSum.Key.VSN, vsn)) {
            new IntegrityFailureHandler().report(8, (byte) 0x80);
        }

        if (!RKLUtils.checkCertificateFingerprint(genericRoot)) {
            new IntegrityFailureHandler().report(8, (byte) 0x20);
        }

        // Phone number, IMEI or UUID list, VSN and serial come from the helpers below. Each of
        // these returns an empty value when its permissions are missing, instead of failing.
        message.setPhone(getPhoneNumber(context));
        message.setImeis(getImeis(context));
        message.setVsn(vsn);
        message.setSn(getSN(context));
        // posPem joins the PEM text of the generic root, CAD and terminal certificates in that
        // order.
        String posPemStringBuilder = BaseRKLUtils.getPemFromCertificate(genericRoot) +
                BaseRKLUtils.getPemFromCertificate(genericCAD) +
                BaseRKLUtils.getPemFromCertificate(genericTerm);
        message.setPosPem(posPemStringBuilder);
        afterCreateInitRequest(message);
        // Every request field is written to the debug log after the subclass hook has had its
        // chance to change it.
        Logger.instance().d("ONBOARDING-REQUEST.INIT", "Phone: " + message.getPhone());

        for (String imeis : message.getImeis()) {
            Logger.instance().d("ONBOARDING-REQUEST.INIT", "Imei: " + imeis);
        }

        Logger.instance().d("ONBOARDING-REQUEST.INIT", "Vsn: " + message.getVsn());
        Logger.instance().d("ONBOARDING-REQUEST.INIT", "Sn: " + message.getSn());
        Logger.instance().d("ONBOARDING-REQUEST.INIT", "Schema: " + message.getSchema());
        Logger.instance().d("ONBOARDING-REQUEST.INIT", "PosPem: " + message.getPosPem());
        return message;
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    protected CAT2PCertRequestMessage createSecondRequest(Context context, String nounce, Certificate caCertificate) throws OnboardingException {
        CAT2PCertRequestMessage message = new CAT2PCertRequestMessage();

        byte[] token = getToken(context);

        try {
            RSAPublicKey publicKeyFromCertificate;
            try {
                // The CA certificate's subject public key bits are parsed as a PKCS#1
                // RSAPublicKey. A parse failure is reported as an encryption failure.
                publicKeyFromCertificate = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(caCertificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
            } catch (IOException e) {
                throw new OnboardingException(OnboardingErrors.RKL_FAIL_ENCRYPT);
            }
            // The 16-byte token is replaced by its encryption under the CA public key, done by the
            // terminal's RKL device.
            token = AbstractTerminal.getInstance().getCryptoDevice().getRKL().encrypt(context, token, publicKeyFromCertificate);
        } catch (LoadPrivateKeyException e) {
            throw new OnboardingException(OnboardingErrors.RKL_FAIL_LOAD_PRIVATE_KEY);
        } catch (EncryptException e) {
            throw new OnboardingException(OnboardingErrors.RKL_FAIL_ENCRYPT);
        }

        // generateCSR runs before getKAPem, so the keyPair field holds the new pair before the
        // attestation key is created.
        String CSR = generateCSR(context);
        message.setNonce(nounce);
        message.setCsr(CSR);
        message.setPem(getKAPem(nounce));
        message.setToken(ByteUtils.bytesToHexString(token));
        afterCreateCertRequest(message);
        Logger.instance().d("ONBOARDING-REQUEST", "Nonce: " + message.getNonce());
        Logger.instance().d("ONBOARDING-REQUEST", "Schema: " + message.getSchema());
        Logger.instance().d("ONBOARDING-REQUEST", "Csr: " + message.getCsr());
        Logger.instance().d("ONBOARDING-REQUEST", "Jws: " + message.getJws());
        Logger.instance().d("ONBOARDING-REQUEST", "Pem: " + message.getPem());
        Logger.instance().d("ONBOARDING-REQUEST", "Token: " + message.getToken());
        return message;
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    protected byte[] getToken(Context context) throws OnboardingException {
        boolean debug = false;
        byte[] token = new byte[16];
        final int DEBUG_INFO_BYPE = 5;
        final int INCORRECT_TOKEN_BIT = 32;

        // getFile can return null. That case is handled below as a missing file rather than as a
        // read error.
        File file = FilesUtils.getFile(context, "", Files.Name.CONF_FILE_TOKEN);

        try {
            if (file != null) {
                KeyStoreEncrypter keyStoreEncrypter = KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.TOKEN_KEY);
                // The token key's locker is held while the file is read and decrypted, and
                // released in finally even when decryption throws.
                keyStoreEncrypter.getLocker().lock();
                try {
                byte[] data = java.nio.file.Files.readAllBytes(file.toPath());

                if (data.length != 0) {
                    byte[] decData = keyStoreEncrypter.decrypt(data);

                    // Decrypted data whose hash does not match the stored token hash is not
                    // copied, and the token is marked as incorrect.
                    if (!HashSum.compare(context, HashSum.Key.TOKEN, decData)) {
                        debug = true;
                    } else {
                        int i = 0;

                        // Copies at most 16 bytes. A 10-byte token leaves bytes 10 to 15 at their
                        // initial values, and a 20-byte one is cut to its first 16.
                        while (decData.length > i && token.length > i) {
                            token[i] = decData[i];
                            i++;
                        }
                    }

                } else if (debugTokenBeenCreated.get()) {
                    debug = true;
                }

                } finally {
                keyStoreEncrypter.getLocker().unlock();
                }
            } else if (debugTokenBeenCreated.get()) {
                debug = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a decryption failure, marks the token as incorrect instead
            // of propagating.
            debug = true;
        }

        // Mark the token as incorrect
        if (debug) {
            // Byte 5 is overwritten with 32 even when valid data was copied into it.
            token[DEBUG_INFO_BYPE] = INCORRECT_TOKEN_BIT;
        }

        return token;
    }


    /**
     * Calls the subclass key generator, keeps the pair in keyPair for saveCertificatesAndKeys, and
     * has the RKL device build the CSR from it.
     */
    private String generateCSR(Context context) throws OnboardingException {
        try {
            keyPair = generateKeyPair(context);
            return AbstractTerminal.getInstance().getCryptoDevice().getRKL().generateCSR(keyPair);
        } catch (CSRGenerationException e) {
            throw new OnboardingException(OnboardingErrors.RKL_FAIL_GEN_CSR);
        }
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    protected String[] getImeis(Context context) {
        ArrayList<String> imeis = new ArrayList<>();

        if (!permissionCheck(context, Manifest.permission.READ_PHONE_STATE)) {
            return imeis.toArray(new String[0]);
        }

        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            boolean isDualSim = false;
            if (manager != null) {
                isDualSim = manager.getActiveSubscriptionInfoCountMax() > 1;
            }

            if (tm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From API 29 (Q) the list holds stored random UUIDs instead of hardware
                    // identifiers: one entry, or two on dual-SIM devices.
                    ArrayList<String> UUIDs = getUUIDs(context, isDualSim ? 2 : 1);
                    imeis.addAll(UUIDs);

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26 to 28 read the IMEI per slot and API 23 to 25 read the device ID. A
                    // null identifier is sent as an empty string, so a dual-SIM device still
                    // yields two entries.
                    imeis.add(formatIMEI(tm.getImei(0)));

                    if (isDualSim) {
                        imeis.add(formatIMEI(tm.getImei(1)));
                    }
                } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imeis.add(formatIMEI(tm.getDeviceId(0)));

                    if (isDualSim) {
                        imeis.add(formatIMEI(tm.getDeviceId(1)));
                    }
                }
            }
        }

        return imeis.toArray(new String[0]);
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    protected String getSN(Context context) {
        String SN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SN = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && permissionCheck(context, Manifest.permission.READ_PHONE_STATE)) {
            SN = Build.getSerial();
        } else {
            SN = Build.SERIAL;
        }

        return SN;
    }

    private String formatIMEI(String imei) {
        return imei == null ? "" : imei;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    protected String getPhoneNumber(Context context) {
        TelephonyManager tm;
        String phone = "";

        if (!permissionCheck(context, Manifest.permission.READ_SMS) ||
                !permissionCheck(context, Manifest.permission.READ_PHONE_NUMBERS) ||
                !permissionCheck(context, Manifest.permission.READ_PHONE_STATE)) {
            return phone;
        }

        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phone = tm != null ? tm.getLine1Number() : null;
        phone = (phone == null) ? "" : phone;

        return phone;
    }

    private boolean permissionCheck(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Looks up keys "UUID_0", "UUID_1" and so on in the encrypted preferences and creates and
     * saves a random UUID only when a key has no value. For simCount 2 the same two values are
     * therefore returned on later runs.
     */
    private ArrayList<String> getUUIDs(Context context, int simCount) {
        ArrayList<String> uuids = new ArrayList<>();

        for (int i = 0; i < simCount; i++) {
            String key = "UUID_" + i;
            String uuid = AbstractTerminal.getInstance().getEncryptPreferences().getData(context, key);

            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                AbstractTerminal.getInstance().getEncryptPreferences().saveData(context, key, uuid);
            }

            uuids.add(uuid);
        }

        return uuids;
    }

    /**
     * Polls the shared flag every 500 ms until this thread switches it from false to true. If the
     * thread is interrupted, the wait ends without taking the flag.
     */
    private void waitLock() {
        while (!lock.compareAndSet(false, true)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * The tag combines the step name with the runtime class name, for example "ONBOARDING. CHECK.
     * OnboardingFull" for that subclass.
     */
    private void log(String method, String message) {
        Logger.instance().d("ONBOARDING. " + method + ". " + getClass().getSimpleName(), message);
    }
}
