/*
 * Runs the SDK's full onboarding on a Robolectric T1 against a local certification authority
 * server, with ShadowBaseRKLUtils pinning that server's root. setUp starts the terminal, loads
 * translations, builds an Activity, starts the server and points CertificationAuthorityService at
 * it. The single test then calls startLightOnboarding, startOnboarding, checkOnboarding,
 * getCertificateInfo and format in a fixed order, because each step depends on what the previous
 * one stored. Asynchronous results come back through a latch-based Callback and are awaited with
 * PosOnboardingTest.idleUntil.
 */
package com.sdk.common.rkl.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.sdk.common.Translator;
import com.sdk.common.entities.CertificateInfo;
import com.sdk.common.entities.CertificateStatus;
import com.sdk.common.entities.CertificateType;
import com.sdk.common.rkl.ShadowBaseRKLUtils;
import com.sdk.common.services.aria.CertificationAuthorityService;
import com.sdk.pos.AriaPaymentSDK;
import com.sdk.pos.certificate.CertificateChain;
import com.sdk.pos.certificate.CertificateChainType;
import com.sdk.stubs.ca.CertificationAuthorityServer;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.torrovik.utils.logger.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.natives.AndroidKeyStoreProvider;

/**
 * Job 3 through AriaPaymentSDK on a T1 against the CA stand-in, with the stand-in's root as the
 * pinned root: startOnboarding succeeds, checkOnboarding and getCertificateInfo see the chain,
 * startLightOnboarding then saves the KLK, and format erases it all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBaseRKLUtils.class)
public class AriaPaymentSDKOnboardingTest {

    private Application app;
    private Activity activity;
    private CertificationAuthorityServer ca;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Logger.instance(app);
        AndroidKeyStoreProvider.install();
        // Started as a Topwise T1, matching the terminal LoopTerminal sets up.
        PosOnboardingTest.startTerminal(app, "Topwise", "T1");
        Translator.getInstance().load(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new server for each test, closed in tearDown so the next test can start its own.
        ca = new CertificationAuthorityServer(false);
        // The pin is the SHA-1 of this server's root, so the shadowed fingerprint check accepts
        // exactly that root.
        ShadowBaseRKLUtils.pinnedRootSha1 = ShadowBaseRKLUtils.sha1OfPem(ca.getRootPem());
        // Points the CA client at the local server's port over plain HTTP.
        CertificationAuthorityService.INSTANCE.reload(app, "127.0.0.1", AddressType.IP, String.valueOf(ca.getPort()), Protocol.HTTP);
    }

    @After
    public void tearDown() {
        ca.close();
    }

    @Test
    public void onboardingLightOnboardingAndFormat() throws Exception {
        AriaPaymentSDK sdk = AriaPaymentSDK.getInstance();
        // The KLK KCV of the empty device is the reference for both later KLK checks.
        String noKlk = AbstractTerminal.getInstance().getCryptoDevice().getKLKKcvStr();
        // Before onboarding there is no stored chain, so the light variant must leave the KLK as
        // it is.
        sdk.startLightOnboarding(app);
        assertEquals("no KLK before onboarding", noKlk, AbstractTerminal.getInstance().getCryptoDevice().getKLKKcvStr());

        Callback onboarded = new Callback();
        sdk.startOnboarding(activity, onboarded);
        // Waits up to 60 s while idling, since onboarding calls back asynchronously.
        PosOnboardingTest.idleUntil(onboarded.done, 60000);
        assertNull(onboarded.error);
        assertTrue(onboarded.success);
        assertTrue(sdk.checkOnboarding(activity));
        // Exactly one request reached the server, made by the full onboarding.
        assertEquals(1, ca.getRequests());
        assertStatus(sdk, CertificateStatus.OK);

        // the light variant checks the stored chain and keys, then saves the KLK
        sdk.startLightOnboarding(app);
        // The KCV now differs from the empty one, which shows a KLK was saved.
        assertNotEquals(noKlk, AbstractTerminal.getInstance().getCryptoDevice().getKLKKcvStr());

        Callback formatted = new Callback();
        // The format callback is adapted onto the same Callback, so failure() surfaces as a
        // recorded error.
        sdk.format(app, new AriaPaymentSDK.FormatingCallback() {
            @Override
            public void success() {
                formatted.success();
            }

            @Override
            public void failure() {
                formatted.error(new IllegalStateException("format failed"));
            }
        });
        PosOnboardingTest.idleUntil(formatted.done, 10000);
        assertTrue(formatted.success);
        // After formatting, onboarding is reported as not done, and every certificate in the chain
        // reads MISSING.
        assertFalse(sdk.checkOnboarding(activity));
        assertStatus(sdk, CertificateStatus.MISSING);
    }

    /**
     * Requires exactly one PRODUCTION chain ordered ROOT, CAD, TERMINAL, with each certificate in
     * the given status. The type name is used as the failure message.
     */
    private void assertStatus(AriaPaymentSDK sdk, CertificateStatus status) {
        CertificateChain[] chains = sdk.getCertificateInfo(app);
        assertEquals(1, chains.length);
        assertEquals(CertificateChainType.PRODUCTION, chains[0].getType());
        List<CertificateType> types = new ArrayList<>();
        for (CertificateInfo info : chains[0].getChain()) {
            types.add(info.getType());
            assertEquals(info.getType().name(), status, info.getStatus());
        }
        assertEquals(Arrays.asList(CertificateType.ROOT, CertificateType.CAD, CertificateType.TERMINAL), types);
    }

    static class Callback implements AriaPaymentSDK.OnboardingCallback {
        /**
         * Counted down once by whichever of success or error arrives first.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile because the SDK sets these fields on another thread while the test thread reads
         * them after the latch.
         */
        volatile boolean success;
        volatile Throwable error;

        @Override
        public void success() {
            success = true;
            done.countDown();
        }

        @Override
        public void error(Throwable e) {
            error = e;
            done.countDown();
        }
    }
}
