/*
 * Drives terminal onboarding end to end under Robolectric. Each test first starts a terminal
 * through startTerminal and points CertificationAuthorityService at a CA server on a loopback
 * port. It then runs an Onboarding obtained from OnboardingFactory or AriaPaymentSDK and checks
 * three things: the requests the server counted, the order of the StatusUpdater callbacks, and
 * which certificates and keys ended up stored. Flows report through RecordingUpdater, whose latch
 * is released by the callback that ends the flow. idleUntil pumps the main looper while the test
 * waits for it. tearDown closes any CA server the test opened.
 */
package com.sdk.common.rkl.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.sdk.common.AbstractLogic;
import com.sdk.common.Translator;
import com.sdk.common.entities.CertificateInfo;
import com.sdk.common.entities.CertificateStatus;
import com.sdk.common.entities.CertificateType;
import com.sdk.common.rkl.BCRemoteKeyLoading;
import com.sdk.common.rkl.OnboardingException;
import com.sdk.common.rkl.RKLErrors;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.exception.CADCertificateSignatureException;
import com.sdk.common.rkl.exception.TerminalCertificateSignatureException;
import com.sdk.common.services.aria.CACertRequestMessage;
import com.sdk.common.services.aria.CAResponseMessage;
import com.sdk.common.services.aria.CertificationAuthorityService;
import com.sdk.common.utils.AssetsUtils;
import com.sdk.pos.AriaPaymentSDK;
import com.sdk.pos.OnboardingFactory;
import com.sdk.pos.SDKErrorCode;
import com.sdk.pos.SDKException;
import com.sdk.pos.TerminalFactory;
import com.sdk.stubs.ca.CertificationAuthorityServer;
import com.topwise.cloudpos.aidl.AidlDeviceService;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.onboarding.OnboardingErrors;
import com.torrovik.cardterminal.hal.onboarding.OnboardingFull;
import com.torrovik.cardterminal.hal.t1.DeviceServiceManager;
import com.torrovik.common.AddressType;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.Preferences;
import com.torrovik.common.Protocol;
import com.torrovik.common.preferences.EncryptPreferences;
import com.torrovik.utils.logger.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.bouncycastle.openssl.PEMKeyPair;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubs.natives.AndroidKeyStoreProvider;

/**
 * Job 3 (onboarding) on a POS terminal (T1) against the certification-authority stand-in: key pair,
 * CSR, download of the chain and its verification, through OnboardingFactory as
 * AriaPaymentSDK.startOnboarding / checkOnboarding call it.
 */
@RunWith(RobolectricTestRunner.class)
public class PosOnboardingTest {

    private Application app;
    private Activity activity;
    /**
     * Set only by tests that open a CA server, so that tearDown can close it; it stays null in the
     * other tests.
     */
    private CertificationAuthorityServer ca;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Logger.instance(app);
        // Installed before startTerminal, so that the terminal init and the key operations that
        // follow run with this keystore provider in place.
        AndroidKeyStoreProvider.install();
        // Every test starts with a T1 terminal; the tap-to-phone test restarts with other Build
        // values.
        startTerminal(app, "Topwise", "T1");
        // An Activity taken through its setup lifecycle, passed as host to OnboardingFactory and
        // startOnboarding.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the terminal TerminalFactory picks for the device, as PaymentLogic.init does. */
    public static void startTerminal(Application app, String manufacturer, String model) throws Exception {
        // Drops the terminal of any earlier start, so that the TerminalFactory call below chooses
        // again from the Build values set next.
        AbstractTerminal.clearTerminal();
        // Binding to the device service component is answered with a local AidlDeviceService, so
        // the terminal's service connection succeeds in the test process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(DeviceServiceManager.SERVICE_PACKAGE, DeviceServiceManager.SERVICE_CLASS),
                new AidlDeviceService());
        // Manufacturer and model must be set before TerminalFactory.getInstance, which runs after
        // them.
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        TerminalFactory.getInstance();
        // Released by either init callback; failure keeps the throwable of wasNotInit so that
        // assertNull reports a failed init.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // as PaymentLogic.init does, with the SDK's lists of files kept unencrypted (AssetsUtils
        // keeps the first list it sees for the process)
        AbstractTerminal.NotEncryptFilesList appFiles = new AbstractTerminal.NotEncryptFilesList();
        appFiles.setAbsolutePathArray(app.getResources().getStringArray(com.sdk.R.array.noEncFle_absPath_app));
        appFiles.setRelativePathArray(app.getResources().getStringArray(com.sdk.R.array.noEncFle_rlvPath_app));
        // Init reports through the callback rather than returning. MapPreferences keeps plain
        // preferences in memory for this test only. The second, empty list takes the slot that
        // CommandServicesTest fills with the tap-to-phone files.
        AbstractTerminal.getInstance().init(app, new MapPreferences(), new EncryptPreferences(),
                appFiles, new AbstractTerminal.NotEncryptFilesList(), new InitCallback() {
            @Override
            public void wasInit() {
                done.countDown();
            }

            @Override
            public void wasNotInit(Throwable throwable) {
                failure.set(throwable);
                done.countDown();
            }
        });
        // Allows ten seconds, idling the main looper meanwhile so callbacks posted to it are
        // delivered.
        idleUntil(done, 10000);
        assertNull(failure.get());
        // as PaymentLogic.init goes on: RKL, then the cert folder (rkl) the certificates are saved in
        AbstractTerminal.getInstance().getCryptoDevice().setRKL(new BCRemoteKeyLoading());
        AssetsUtils.copyCertsToTerminal(app);
    }

    @After
    public void tearDown() {
        // Null in tests that never started a server.
        if (ca != null) {
            ca.close();
        }
    }

    private void pointCaAt(String port) throws Exception {
        // The service is one shared INSTANCE that keeps the last address it was given, so each
        // test points it again; this always uses plain HTTP on loopback.
        CertificationAuthorityService.INSTANCE.reload(app, "127.0.0.1", AddressType.IP, port, Protocol.HTTP);
    }

    @Test
    public void onboardingGetsChainSignedForItsCsrAndRejectsRootOffWhitelist() throws Exception {
        // Built with false, as in every test that reaches it over HTTP; the HTTPS test passes
        // true.
        ca = new CertificationAuthorityServer(false);
        pointCaAt(String.valueOf(ca.getPort()));
        // Before any onboarding, check throws because nothing is stored; checked turns that into
        // false.
        assertFalse(checked(OnboardingFactory.getOnboarding(activity, new RecordingUpdater(), () -> false)));

        RecordingUpdater updater = new RecordingUpdater();
        // With the T1 terminal from setUp, the factory returns a PosOnboarding.
        Onboarding onboarding = OnboardingFactory.getOnboarding(activity, updater, () -> false);
        assertTrue(onboarding instanceof PosOnboarding);
        // loadCertificates returns before the flow ends. The latch is released by the callback
        // that ends it, here certsAuthError, and up to a minute is allowed for key generation and
        // the exchange.
        onboarding.loadCertificates();
        idleUntil(updater.finished, 60000);

        // Exactly one CSR reached the server in this flow.
        assertEquals(1, ca.getRequests());
        // The chain arrives, parses and is checked; the stand-in's root is not the root whose
        // SHA-1 the SDK pins (RKLUtils.WHITELIST_SHA1), so verification stops there.
        assertEquals(Arrays.asList("beforeGenerateCSR", "keyPairGeneration", "csrGeneration",
                "beforeDownloadCertificates", "certsReceivedSuccess", "certsAuth", "certsAuthError"), updater.steps);
        assertEquals(RKLErrors.ERROR_VERIFY_CERT, updater.error);
        // nothing of the rejected chain is stored
        assertFalse(checked(onboarding));
        // Every certificate type reports its own type and MISSING, so no certificate of any type
        // was saved from the rejected chain.
        for (CertificateType type : CertificateType.values()) {
            CertificateInfo info = RKLUtils.createCertificationInfo(type, app);
            assertEquals(type, info.getType());
            assertEquals(CertificateStatus.MISSING, info.getStatus());
        }
    }

    @Test
    public void unreachableCaGivesDownloadResponseError() throws Exception {
        int closedPort;
        // Port 0 lets the OS choose a free port. Closing the socket at once leaves a port nothing
        // listens on, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pointCaAt(String.valueOf(closedPort));
        // Reuses the callback class of another test; its done latch is released when
        // startOnboarding reports back.
        AriaPaymentSDKOnboardingTest.Callback callback = new AriaPaymentSDKOnboardingTest.Callback();
        AriaPaymentSDK.getInstance().startOnboarding(activity, callback);
        idleUntil(callback.done, 60000);
        // A refused connection reaches the callback as an SDKException with
        // ONBOARDING_DOWNLOAD_RESPONSE.
        assertEquals(SDKErrorCode.ONBOARDING_DOWNLOAD_RESPONSE, ((SDKException) callback.error).getErrorCode());
        assertFalse(RKLUtils.checkCertificatesAndKeys(app));
    }

    @Test
    public void caOverHttpsIsReachedOnlyWithItsRootStored() throws Exception {
        // true makes the server answer over TLS with a certificate issued by the root that
        // getRootPem returns.
        ca = new CertificationAuthorityServer(true);
        String port = String.valueOf(ca.getPort());
        CertificationAuthorityService.INSTANCE.reload(app, "127.0.0.1", AddressType.IP, port, Protocol.HTTPS);
        RecordingUpdater updater = new RecordingUpdater();
        OnboardingFactory.getOnboarding(activity, updater, () -> false).loadCertificates();
        idleUntil(updater.finished, 60000);
        // Without that root stored, the TLS handshake fails before the server counts any request,
        // and the flow ends at downloadResponseError.
        assertEquals("downloadResponseError", updater.steps.get(updater.steps.size() - 1));
        assertEquals(0, ca.getRequests());

        // the TLS client trusts the stored root, which issued the server's certificate
        RKLUtils.saveRootCertificate(app, ca.getRootPem());
        // Reloaded after the save, so the service picks up the newly stored root for its TLS
        // client.
        CertificationAuthorityService.INSTANCE.reload(app, "127.0.0.1", AddressType.IP, port, Protocol.HTTPS);
        updater = new RecordingUpdater();
        OnboardingFactory.getOnboarding(activity, updater, () -> false).loadCertificates();
        idleUntil(updater.finished, 60000);
        assertEquals(1, ca.getRequests());
        // The download now succeeds and the flow stops at certsAuthError, as in the HTTP test,
        // because this root is not the pinned one.
        assertEquals("certsAuthError", updater.steps.get(updater.steps.size() - 1));
    }

    @Test
    public void formatErasesStoredChainAndKeys() throws Exception {
        ca = new CertificationAuthorityServer(false);
        pointCaAt(String.valueOf(ca.getPort()));
        // Stores a full chain and key pair by hand, outside Onboarding, whose verification would
        // reject this server's root as the first test shows.
        BaseCryptoDevice.RemoteKeyLoading rkl = AbstractTerminal.getInstance().getCryptoDevice().getRKL();
        PEMKeyPair keys = rkl.generateClearKeyPair();
        CAResponseMessage.Cert chain = download(rkl.generateCSR(keys));
        // Root first, then CAD, then terminal. The CAD certificate is checked against the stored
        // root and the terminal certificate against the stored CAD, as
        // storedChainRejectsCertificatesOfAnotherCa shows, so another order would fail.
        RKLUtils.saveRootCertificate(app, chain.getRootCertificate());
        RKLUtils.saveCADCertificate(app, chain.getCadCertificate());
        RKLUtils.saveTerminalCertificate(app, chain.getCertificate());
        rkl.saveKeyPair(app, keys);
        // Everything is present and OK before format, so the MISSING results afterwards come from
        // format alone.
        assertTrue(RKLUtils.checkKeyPair(app));
        for (CertificateType type : CertificateType.values()) {
            assertEquals(CertificateStatus.OK, RKLUtils.createCertificationInfo(type, app).getStatus());
        }

        assertTrue(RKLUtils.format(app));

        for (CertificateType type : CertificateType.values()) {
            assertEquals(CertificateStatus.MISSING, RKLUtils.createCertificationInfo(type, app).getStatus());
        }
        // format removes the private key as well as the certificates.
        assertFalse(rkl.hasPrivateKey(app));
        assertFalse(RKLUtils.checkKeyPair(app));
    }

    @Test
    public void storedChainRejectsCertificatesOfAnotherCa() throws Exception {
        ca = new CertificationAuthorityServer(false);
        pointCaAt(String.valueOf(ca.getPort()));
        BaseCryptoDevice.RemoteKeyLoading rkl = AbstractTerminal.getInstance().getCryptoDevice().getRKL();
        // One CSR for both servers, so both sign the same key and only the issuing chain differs.
        String csr = rkl.generateCSR(rkl.generateClearKeyPair());
        CAResponseMessage.Cert chain = download(csr);
        RKLUtils.saveRootCertificate(app, chain.getRootCertificate());
        RKLUtils.saveCADCertificate(app, chain.getCadCertificate());
        // try-with-resources closes the second server; the field ca still holds the first one for
        // tearDown.
        try (CertificationAuthorityServer other = new CertificationAuthorityServer(false)) {
            pointCaAt(String.valueOf(other.getPort()));
            CAResponseMessage.Cert foreign = download(csr);
            try {
                // Checked against the CAD certificate stored above, which did not sign this one.
                RKLUtils.saveTerminalCertificate(app, foreign.getCertificate());
                fail("terminal certificate of another CAD accepted");
            } catch (TerminalCertificateSignatureException expected) {
            }
            try {
                // Checked against the stored root of the first server, which did not sign the
                // second server's CAD.
                RKLUtils.saveCADCertificate(app, foreign.getCadCertificate());
                fail("CAD certificate of another root accepted");
            } catch (CADCertificateSignatureException expected) {
            }
        }
    }

    @Test
    public void tap2PhoneOnboardingStopsWithoutTheGenericCertificates() throws Exception {
        // Restarts the terminal with other Build values; with tap-to-phone on, the factory returns
        // OnboardingFull instead of PosOnboarding.
        startTerminal(app, "Google", "Pixel 8");
        Translator.getInstance().load(app);
        // A static flag; the finally block resets it so later tests run in POS mode even when an
        // assertion fails.
        AbstractLogic.setTap2Phone(true);
        try {
            Onboarding onboarding = OnboardingFactory.getOnboarding(activity, new RecordingUpdater(), () -> false);
            assertTrue(onboarding instanceof OnboardingFull);
            try {
                // On this path loadCertificates throws synchronously instead of reporting through
                // the updater.
                onboarding.loadCertificates();
                fail("onboarded without the generic certificates");
            } catch (OnboardingException e) {
                // the generic chain (assets/cert) that the first request carries is not in the project
                assertEquals(OnboardingErrors.ROOT_CERT_NOT_EXISTS, e.getErrorCode());
            }
        } finally {
            AbstractLogic.setTap2Phone(false);
        }
    }

    /**
     * Calls the CA service directly and synchronously, so the chain comes back without any
     * verification; an unsuccessful answer fails the test.
     */
    private static CAResponseMessage.Cert download(String csr) throws Exception {
        CACertRequestMessage request = new CACertRequestMessage();
        request.setCsr(csr);
        CAResponseMessage answer = CertificationAuthorityService.INSTANCE.getCert(request);
        assertTrue(answer.isSuccess());
        return answer.getCert();
    }

    /**
     * check signals failure only through OnboardingException; any other exception propagates and
     * fails the test.
     */
    private static boolean checked(Onboarding onboarding) {
        try {
            onboarding.check();
            return true;
        } catch (OnboardingException e) {
            return false;
        }
    }

    /**
     * Waits in 10 ms slices and idles the main looper between them, so that work posted to the
     * main thread can run while the test thread waits. With millis 60000 the loop gives up after
     * about a minute, and the final assertion then fails because the count is still 1.
     */
    public static void idleUntil(CountDownLatch latch, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!latch.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("finished in time", 0, latch.getCount());
    }

    /**
     * Records each callback name in order. The callbacks that end a flow (the errors and
     * certsAllSuccess) go through end, which also keeps the error code and releases finished.
     * certsAuthSuccess is only a step. The list is synchronized and error is volatile because
     * callbacks may arrive from another thread than the test's.
     */
    static class RecordingUpdater implements StatusUpdater {
        final List<String> steps = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch finished = new CountDownLatch(1);
        volatile ErrorCode error;

        private void step(String name) {
            steps.add(name);
        }

        private void end(String name, ErrorCode code) {
            steps.add(name);
            error = code;
            finished.countDown();
        }

        @Override public void beforeGenerateCSR() { step("beforeGenerateCSR"); }
        @Override public void keyPairGeneration() { step("keyPairGeneration"); }
        @Override public void keyPairGenerationError() { end("keyPairGenerationError", null); }
        @Override public void csrGeneration() { step("csrGeneration"); }
        @Override public void csrGenerationError() { end("csrGenerationError", null); }
        @Override public void beforeDownloadCertificates() { step("beforeDownloadCertificates"); }
        @Override public void downloadLinkError(ErrorCode errorCode) { end("downloadLinkError", errorCode); }
        @Override public void downloadResponseError(ErrorCode errorCode) { end("downloadResponseError", errorCode); }
        @Override public void certsReceivedSuccess() { step("certsReceivedSuccess"); }
        @Override public void certsReceiveError() { end("certsReceiveError", null); }
        @Override public void certsAuth() { step("certsAuth"); }
        @Override public void certsAuthError(ErrorCode errorCode) { end("certsAuthError", errorCode); }
        @Override public void certsAuthSuccess() { step("certsAuthSuccess"); }
        @Override public void certsAllSuccess() { end("certsAllSuccess", null); }
    }

    /**
     * In-memory Preferences: a missing key gives null, a second save of a key overwrites the
     * first, and the context is ignored.
     */
    static class MapPreferences implements Preferences {
        private final Map<String, String> data = new HashMap<>();

        @Override
        public void saveData(Context context, String key, String value) {
            data.put(key, value);
        }

        @Override
        public String getData(Context context, String key) {
            return data.get(key);
        }
    }
}
