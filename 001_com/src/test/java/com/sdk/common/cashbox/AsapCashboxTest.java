/*
 * Runs one ASAP sale from a cash register client to the terminal's CashboxService over a localhost
 * TCP socket, and checks that the request lands in EcrTestLogic and that its approved result comes
 * back. The terminal is first onboarded against a local certification authority server. That
 * server's root is pinned in both shadows, so the client's CA-issued chain and the service's
 * certificates can be checked against each other. Settings saved before the service starts choose
 * ASAP over Ethernet on a free port. The test then polls until that port accepts a connection, and
 * only after that sends the sale.
 */
package com.sdk.common.cashbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;

import com.sdk.common.CashboxSettings;
import com.sdk.common.CashboxSettingsPreferences;
import com.sdk.common.CommonConfig;
import com.sdk.common.rkl.ShadowBaseRKLUtils;
import com.sdk.common.rkl.onboarding.PosOnboardingTest;
import com.sdk.common.services.aria.CertificationAuthorityService;
import com.sdk.pos.AriaPaymentSDK;
import com.sdk.stubs.ca.CertificationAuthorityServer;
import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.ASAPExchangeTest;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.ShadowX509Utils;
import com.torrovik.asap.TCPTransport;
import com.torrovik.asap.client.ASAPClient;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.cardterminal.CashboxService;
import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.torrovik.utils.logger.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import stubs.natives.AndroidKeyStoreProvider;

/**
 * A cash register's ASAP sale over TCP: the onboarded terminal's service answers the handshake
 * with its certificates, and the request reaches the ECR logic through ASAPCashbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBaseRKLUtils.class, ShadowX509Utils.class})
public class AsapCashboxTest {

    @After
    public void tearDown() {
        // Drops the logic registration that EcrTestLogic's constructor made, so later test classes
        // start without it; it runs even when the test fails.
        EcrTestLogic.clear();
    }

    @Test
    public void asapSaleOverTcpRunsThroughTheEcrLogic() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's clock at the real time: certificates and ASAP sessions are checked against it
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        Logger.instance(app);
        AndroidKeyStoreProvider.install();
        // Sets the terminal up as a Topwise T1 through the onboarding tests' helper, and the
        // onboarding below runs against it.
        PosOnboardingTest.startTerminal(app, "Topwise", "T1");
        CommonConfig.setClassActivity(Activity.class);
        // The CA server exists only inside this block and is closed when the block ends.
        try (CertificationAuthorityServer ca = new CertificationAuthorityServer(false)) {
            // Pins the SHA-1 of this CA's root so the shadowed certificate checks, in both RKL and
            // ASAP, accept chains this CA signs.
            ShadowBaseRKLUtils.pinnedRootSha1 = ShadowBaseRKLUtils.sha1OfPem(ca.getRootPem());
            ShadowX509Utils.pinnedRootSha1 = ShadowBaseRKLUtils.pinnedRootSha1;
            // Points the SDK's CA service at the local server, with the port passed as a decimal
            // string.
            CertificationAuthorityService.INSTANCE.reload(app, "127.0.0.1", AddressType.IP, String.valueOf(ca.getPort()), Protocol.HTTP);
            CountDownLatch onboarded = new CountDownLatch(1);
            // Onboarding needs a started activity. Only success counts the latch down, so an error
            // leaves the wait below running to its 60000 ms limit.
            AriaPaymentSDK.getInstance().startOnboarding(Robolectric.buildActivity(Activity.class).setup().get(), new AriaPaymentSDK.OnboardingCallback() {
                @Override
                public void success() {
                    onboarded.countDown();
                }

                @Override
                public void error(Throwable e) {
                }
            });
            PosOnboardingTest.idleUntil(onboarded, 60000);

            // Created after onboarding, so its constructor makes it the registered logic by the
            // time the service posts the sale.
            EcrTestLogic logic = new EcrTestLogic();
            int port;
            // Binding port 0 lets the OS pick a free port; the socket is closed at once so the
            // service can bind the same number.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            CashboxSettings.ECRSettings ecr = new CashboxSettings.ECRSettings();
            ecr.setCashRegisterProtocol(CashboxSettings.ECRSettings.Protocol.ASAP);
            ecr.setCommunicationType(CashboxSettings.ECRSettings.CommunicationType.ETHERNET);
            CashboxSettings.EthernetSettings ethernet = new CashboxSettings.EthernetSettings();
            // the settings keep the port in hex
            ethernet.setTcpIpPort(Integer.toHexString(port));
            CashboxSettings settings = new CashboxSettings();
            settings.setEcrSettings(ecr);
            settings.setEthernetSettings(ethernet);
            CashboxSettingsPreferences.saveCashboxSettings(settings, app);
            ASAPConfig.setTransportType(ASAPTransport.Type.TCP);
            ASAPExchangeTest.dropServer();
            // create() runs onCreate, then startCommand passes no flags and start id 1 to
            // onStartCommand.
            ServiceController<CashboxService> service = Robolectric.buildService(CashboxService.class).create().startCommand(0, 1);

            // the service starts its transport on a thread of its own
            for (int attempt = 0; ; attempt++) {
                // A connection that opens shows the service's transport is listening, and it is
                // closed at once. There are up to 201 tries, 50 ms apart (about 10 s), before the
                // last failure is rethrown.
                try (Socket listening = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    if (attempt == 200) throw e;
                    Thread.sleep(50);
                }
            }
            // The chain is read from index 0 and the private key from index 1, as the two setters
            // below use them.
            String[] client = ca.issueClient("CN=Cash register");
            ASAPClient register = ASAPClient.getInstance();
            // ASAPClient is shared, so it is cleared of anything an earlier test left before the
            // transport and credentials are set.
            register.clear();
            register.setTransport(TCPTransport.getClient("127.0.0.1", port));
            register.setCertChain(client[0]);
            register.setPrivateKey(client[1]);
            // A sale of 1250 in currency 980 with token "token"; the parsed SaleResponse is
            // returned to this thread.
            SaleResponse response = register.execute(app, new SaleRequest(1250, 980, "token"), SaleResponse.class);

            // The ECR command the service posted carries the request's amount, currency and token
            // unchanged.
            assertEquals(1250L, (long) logic.command.getAmount());
            assertEquals(980, (int) logic.command.getCurrency());
            assertEquals("token", logic.command.getToken());
            assertTrue(response.isSuccess());
            assertEquals(1250L, response.getAmount());
            // "42" is the invoice EcrTestLogic puts in its approved result, returned here as the
            // unique transaction number.
            assertEquals("42", response.getUniqTrxNumber());
            // Stops the service and its transport while the CA server is still open.
            service.destroy();
        }
    }
}
