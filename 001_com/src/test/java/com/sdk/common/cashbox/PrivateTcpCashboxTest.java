/*
 * Checks the Private JSON protocol over a localhost TCP socket. It covers requests the service
 * answers itself, terminal info and printing, payments that go through EcrTestLogic, a full
 * purchase through the SDK's own logic with a card, the busy answer, and the error and
 * unknown-method cases. setUp saves Private-over-Ethernet settings on a free port, creates the
 * service and connects once it listens. send, read and call frame JSON with a trailing NUL byte.
 * Most tests use the logic registered in setUp; the late-card purchase clears it, so
 * AbstractLogic.getInstance() gives the SDK's own logic, and it moves the emulated clock forward
 * so leftover loops end.
 */
package com.sdk.common.cashbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sdk.common.CashboxSettings;
import com.sdk.common.CashboxSettingsPreferences;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.rkl.RKLFilesUtils;
import com.sdk.common.rkl.onboarding.PosOnboardingTest;
import com.sdk.common.services.aria.CommandsFactory;
import com.sdk.pos.AriaPaymentActivity;
import com.sdk.pos.AriaPaymentSDK;
import com.sdk.pos.SDKConfig;
import com.sdk.pos.TerminalFactory;
import com.sdk.stubs.command.CommandServer;
import com.sdk.stubs.devices.Paper;
import com.sdk.stubs.devices.TestCard;
import com.payneteasy.tlv.HexUtil;
import com.topwise.cloudpos.aidl.AidlDeviceService;
import com.torrovik.cardterminal.CashboxService;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.t1.DeviceServiceManager;
import com.torrovik.common.AddressType;
import com.torrovik.common.Files;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.natives.AndroidKeyStoreProvider;

/**
 * A cash register speaking the Private protocol to the service over a localhost TCP socket.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateTcpCashboxTest {
    private EcrTestLogic logic;
    private ServiceController<CashboxService> service;
    /**
     * The cash register's connection; tearDown closes whichever socket this field holds.
     */
    private Socket socket;

    @Before
    public void setUp() throws Exception {
        // Registered before the service is created, so the service hands its commands to it.
        logic = new EcrTestLogic();
        CommonConfig.setClassActivity(Activity.class);
        int port;
        // Port 0 lets the OS pick a free port, and closing the socket frees it for the service to
        // bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CashboxSettings.ECRSettings ecr = new CashboxSettings.ECRSettings();
        ecr.setCashRegisterProtocol(CashboxSettings.ECRSettings.Protocol.PRIVAT);
        ecr.setCommunicationType(CashboxSettings.ECRSettings.CommunicationType.ETHERNET);
        CashboxSettings.EthernetSettings ethernet = new CashboxSettings.EthernetSettings();
        // The port is stored in hex, so 50000 becomes c350.
        ethernet.setTcpIpPort(Integer.toHexString(port));
        CashboxSettings settings = new CashboxSettings();
        settings.setEcrSettings(ecr);
        settings.setEthernetSettings(ethernet);
        CashboxSettingsPreferences.saveCashboxSettings(settings, RuntimeEnvironment.getApplication());

        service = Robolectric.buildService(CashboxService.class).create();
        // The service listens from its own thread. There are up to 101 tries, 50 ms apart (about 5
        // s), and then the last failure is thrown.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
        // A 10 s read timeout makes a missing answer fail the test instead of hanging it.
        socket.setSoTimeout(10000);
    }

    @After
    public void tearDown() throws Exception {
        // Closes the client side, then stops the service, then drops the logic registration.
        socket.close();
        service.destroy();
        EcrTestLogic.clear();
    }

    /** A Topwise T1 whose vendor service binds; the next terminal is chosen anew. */
    private Application topwiseT1WithItsVendorService() {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to the vendor's component returns this AidlDeviceService, so the T1 terminal's
        // device service can connect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(DeviceServiceManager.SERVICE_PACKAGE, DeviceServiceManager.SERVICE_CLASS),
                new AidlDeviceService());
        ShadowBuild.setManufacturer("Topwise");
        ShadowBuild.setModel("T1");
        // The next AbstractTerminal.getInstance() builds a terminal for these Build values.
        AbstractTerminal.clearTerminal();
        return app;
    }

    private void send(String json) throws IOException {
        // A NUL byte ends each request.
        socket.getOutputStream().write((json + "\0").getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject read() throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // Reads byte by byte up to the NUL that ends an answer, which is not kept. End of stream
        // throws, and so does the socket's timeout when no byte comes.
        for (int b = in.read(); b != 0; b = in.read()) {
            if (b == -1) throw new IOException("closed");
            answer.write(b);
        }
        return JsonParser.parseString(answer.toString("UTF-8")).getAsJsonObject();
    }

    private JsonObject call(String json) throws IOException {
        send(json);
        return read();
    }

    /**
     * There is no assertion; the test passes when this call does not throw.
     */
    @Test
    public void serviceHandsItsContextToTheLogger() {
        // Saving logger settings goes through the context that onCreate handed to the Logger.
        Logger.instance().getLoggerSettings().setToLogcat(true);
    }

    @Test
    public void checkConnectionAndPingAreAnswered() throws Exception {
        for (String method : new String[]{"CheckConnection", "PingDevice"}) {
            // The service answers both methods with the request's step, code "00" and responseCode
            // "0000".
            JsonObject answer = call("{\"method\":\"" + method + "\",\"step\":3}");
            assertEquals(method, answer.get("method").getAsString());
            assertEquals(3, answer.get("step").getAsInt());
            assertFalse(answer.get("error").getAsBoolean());
            assertEquals("00", answer.getAsJsonObject("params").get("code").getAsString());
            assertEquals("0000", answer.getAsJsonObject("params").get("responseCode").getAsString());
        }
        // Neither method reached the logic.
        assertNull(logic.command);

        // a second cash register is answered while the first stays connected
        Socket first = socket;
        // first.getPort() is the service's port, so this opens a second connection next to the
        // first.
        socket = new Socket("127.0.0.1", first.getPort());
        // The second connection gets a shorter 5 s read timeout.
        socket.setSoTimeout(5000);
        try {
            assertFalse(call("{\"method\":\"CheckConnection\",\"step\":4}").get("error").getAsBoolean());
        } finally {
            // The first socket is put back so tearDown closes it.
            socket.close();
            socket = first;
        }
    }

    @Test
    public void terminalInfoAndIdentifyComeFromTheTerminal() throws Exception {
        Application app = topwiseT1WithItsVendorService();
        TerminalFactory.getInstance();
        CountDownLatch init = new CountDownLatch(1);
        AbstractTerminal.getInstance().init(app, null, new EncryptPreferences(), new InitCallback() {
            @Override public void wasInit() { init.countDown(); }
            @Override public void wasNotInit(Throwable throwable) { }
        });
        // Runs main-looper work between 10 ms waits for init, for up to 500 rounds.
        for (int i = 0; i < 500 && !init.await(10, TimeUnit.MILLISECONDS); i++) shadowOf(Looper.getMainLooper()).idle();

        JsonObject info = call("{\"method\":\"GetTerminalInfo\",\"step\":0}");
        assertFalse(info.get("error").getAsBoolean());
        // The version is the one the terminal's security driver reports in this test setup.
        assertEquals("stand-in security driver", info.getAsJsonObject("params").get("version").getAsString());

        JsonObject identify = call("{\"method\":\"ServiceMessage\",\"step\":0,\"params\":{\"msgType\":\"identify\"}}");
        assertEquals("ServiceMessage", identify.get("method").getAsString());
        assertEquals("identify", identify.getAsJsonObject("params").get("msgType").getAsString());
        // The identify message answers with the terminal's model name.
        assertEquals("T1_2", identify.getAsJsonObject("params").get("model").getAsString());

        // Paper collects what the printer printed; clearing it keeps earlier text out of the
        // check.
        Paper.clear();
        JsonObject printed = call("{\"method\":\"PrintHTML\",\"step\":0,\"params\":{\"html\":\"<p>Shop</p><p>Total</p>\"}}");
        assertFalse(printed.toString(), printed.get("error").getAsBoolean());
        // The paragraph texts reach the printer.
        assertTrue(Paper.text(), Paper.text().contains("Total"));

        // markup may open with bold text, and a paragraph may fill the whole line
        Paper.clear();
        String full = "Card 476173******0010: approved!";
        printed = call("{\"method\":\"PrintHTML\",\"step\":0,\"params\":{\"html\":\"<b>Shop</b><p>" + full + "</p>\"}}");
        assertFalse(printed.toString(), printed.get("error").getAsBoolean());
        // Both the bold text and the full-line paragraph reach the paper.
        assertTrue(Paper.text(), Paper.text().contains("Shop") && Paper.text().contains(full));
    }

    @Test
    public void paymentsRunThroughTheEcrLogic() throws Exception {
        // The comma amount reaches the logic as 1250, and merchantId is passed as given. The
        // answer carries "12.50" plus the invoice and receipt that EcrTestLogic returned.
        JsonObject sale = call("{\"method\":\"Purchase\",\"step\":0,\"params\":{\"amount\":\"12,50\",\"merchantId\":\"7\"}}");
        assertEquals(1250L, (long) logic.command.getAmount());
        assertEquals(1, logic.command.getOperation());
        assertEquals("7", logic.command.getMerchantId());
        assertEquals("Purchase", sale.get("method").getAsString());
        assertFalse(sale.get("error").getAsBoolean());
        JsonObject params = sale.getAsJsonObject("params");
        assertEquals("0000", params.get("responseCode").getAsString());
        assertEquals("12.50", params.get("amount").getAsString());
        assertEquals("42", params.get("invoiceNumber").getAsString());
        assertEquals("receipt", params.get("receipt").getAsString());

        // A second purchase on the same connection posts a new command, with "2,10" becoming 210.
        call("{\"method\":\"Purchase\",\"step\":0,\"params\":{\"amount\":\"2,10\"}}");
        assertEquals(210L, (long) logic.command.getAmount());

        // A refund maps to operation 29 and passes the rrn through; "3,00" comes back as "3.00".
        JsonObject refund = call("{\"method\":\"Refund\",\"step\":0,\"params\":{\"amount\":\"3,00\",\"rrn\":\"123456789012\"}}");
        assertEquals(29, logic.command.getOperation());
        assertEquals("123456789012", logic.command.getRrn());
        assertEquals("3.00", refund.getAsJsonObject("params").get("amount").getAsString());

        // GetBalance with an empty params object maps to operation 13, while a missing params
        // object is an error (see the error test below).
        JsonObject balance = call("{\"method\":\"GetBalance\",\"step\":0,\"params\":{}}");
        assertEquals(13, logic.command.getOperation());
        assertEquals("GetBalance", balance.get("method").getAsString());
        assertEquals("0000", balance.getAsJsonObject("params").get("responseCode").getAsString());
    }

    /**
     * The SDK's own logic: the service opens its activity for the purchase, the customer inserts
     * the card seconds later, and the command server's result reaches the cash register.
     */
    @Test
    public void purchaseWithALateCardRunsInTheActivityTheServiceOpens() throws Exception {
        // Drops the logic from setUp so the service works with the SDK's own logic.
        EcrTestLogic.clear();
        // an earlier test's stopped loop still waiting in IDLE runs out of time and ends
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        Application app = topwiseT1WithItsVendorService();
        // Installs the Android keystore provider used by the SDK's key handling in tests.
        AndroidKeyStoreProvider.install();
        // The command server plays the payment host over HTTPS on a local port and is closed when
        // the block ends.
        try (CommandServer server = new CommandServer()) {
            SDKConfig config = new SDKConfig();
            config.setPackageName(app.getPackageName());
            config.setAriaAddress(new SDKConfig.Address("localhost", String.valueOf(server.getPort()), Protocol.HTTPS, AddressType.DNS));
            config.setCaAddress(new SDKConfig.Address("localhost", "1", Protocol.HTTP, AddressType.DNS));
            CountDownLatch init = new CountDownLatch(1);
            AriaPaymentSDK.getInstance().init(app, config, new InitCallback() {
                @Override public void wasInit() { init.countDown(); }
                @Override public void wasNotInit(Throwable throwable) { }
            });
            // Waits up to 10 s for SDK init while running main-looper work.
            PosOnboardingTest.idleUntil(init, 10000);
            // the keys the server MACs its commands with, and its TLS root
            BaseCryptoDevice cryptoDevice = AbstractTerminal.getInstance().getCryptoDevice();
            cryptoDevice.saveKLK(HexUtil.parseHex("0123456789ABCDEFFEDCBA9876543210"));
            cryptoDevice.saveMMAC(HexUtil.parseHex("89ABCDEF0123456776543210FEDCBA98"));
            cryptoDevice.saveSMAC(HexUtil.parseHex("00112233445566778899AABBCCDDEEFF"));
            cryptoDevice.saveMPIN(HexUtil.parseHex("FFEEDDCCBBAA99887766554433221100"));
            // Saving the server's root certificate as the root file lets the HTTPS connection to
            // it be accepted.
            RKLFilesUtils.saveCertificate(app, server.getRootPem(), Files.Name.CERT_FILE_ROOT);
            // From here on, commands go to the command server.
            CommandsFactory.reload(app, "localhost", AddressType.DNS, String.valueOf(server.getPort()), Protocol.HTTPS);
            JsonObject[] sale = CommandServer.sale("1250", "643");
            sale[0].getAsJsonObject("DETAILS").addProperty("FORM_ID", "146");
            sale[1].getAsJsonObject("DETAILS").addProperty("SPIN", "0123456789ABCDEF0123456789ABCDEF");
            // The two sale messages, with their extra DETAILS fields, are scripted under id "1".
            server.script("1", sale);
            // Canned card answers, looked up by the start of each command the card receives.
            TestCard.answers.put("80AE80", HexUtil.parseHex("800B800001A1A2A3A4A5A6A7A89000"));
            TestCard.answers.put("80AE40", HexUtil.parseHex("800B400001B1B2B3B4B5B6B7B89000"));
            // as the service's initEcr does with the SDK's logic
            AbstractLogic.getInstance().startECR();

            // The receipt check starts from empty paper.
            Paper.clear();
            ActivityController<AriaPaymentActivity> controller;
            // the server answers the purchase once Android has started the activity the service opens
            synchronized (server) {
                send("{\"method\":\"Purchase\",\"step\":0,\"params\":{\"amount\":\"12,50\"}}");
                Intent opened = null;
                // Polls up to 500 times, 20 ms apart (about 10 s), for the activity the service
                // starts, then builds it and sets it up with that intent.
                for (int i = 0; opened == null && i < 500; i++) {
                    Thread.sleep(20);
                    opened = shadowOf(app).getNextStartedActivity();
                }
                controller = Robolectric.buildActivity(AriaPaymentActivity.class, opened).setup();
            }
            // the card goes in seconds later and comes out once the receipt is printed
            long cardAt = Instant.now().toEpochMilli() + 6000;
            // The wait ends 60 s after the card goes in, or as soon as the answer's first byte can
            // be read.
            long end = cardAt + 60000;
            while (socket.getInputStream().available() == 0 && Instant.now().toEpochMilli() < end) {
                // The card counts as inserted from 6 s on until the paper shows APPROVED, so it
                // comes out after the receipt.
                TestCard.inserted = Instant.now().toEpochMilli() > cardAt && !Paper.text().contains("APPROVED");
                // Android stops an activity that finishes
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) controller.pause().stop().destroy();
                // The purchase's main-thread work only runs when the looper is idled here.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Reads the answer whose first bytes the loop saw.
            JsonObject answer = read();

            String received;
            // The server's threads fill received, so it is read under its own lock.
            synchronized (server.received) {
                received = server.received.toString();
            }
            // the chip card was read, not cancelled
            assertTrue(received, received.contains("\"AID\":\"A000000003\""));
            assertFalse(answer.toString(), answer.get("error").getAsBoolean());
            assertEquals("0000", answer.getAsJsonObject("params").get("responseCode").getAsString());
            assertEquals("12.50", answer.getAsJsonObject("params").get("amount").getAsString());
            assertTrue(Paper.text(), Paper.text().contains("APPROVED"));
            // After the purchase, the activity stays open until the service closes it.
            assertFalse(controller.get().isFinishing());
            // the service's finish action closes the activity it opened
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(CommonConfig.getFinishActivityAction()));
            // The broadcast is only delivered when the main looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(controller.get().isFinishing());
            // The test takes the finished activity through pause, stop and destroy.
            controller.pause().stop().destroy();
            // the loop waits in IDLE for the cash register's next command: stopped there, it ends
            for (int i = 0; i < 500 && !"IDLE".equals(AbstractLogic.getInstance().getCurrentCommandId()); i++) {
                Thread.sleep(20);
            }
            AbstractLogic.getInstance().stopECR();
            // Moves the clock past the loop's wait so it ends instead of running into later tests.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        }
    }

    @Test
    public void readCardBankRunsTheLocalLogicAndLeavesUnresolvedValuesOut() throws Exception {
        // ReadCardBank runs local logic, a card read followed by the ECR result.
        JsonObject answer = call("{\"method\":\"ReadCardBank\",\"step\":0}");
        assertTrue(logic.command.isLocalLogic());
        assertEquals(Arrays.asList("LOCAL_READ_CARD", "ECR_RESULT"), logic.command.getCommandsOfLocalLogic());
        JsonObject params = answer.getAsJsonObject("params");
        assertEquals("hash", params.get("hash").getAsString());
        // The track 1 value EcrTestLogic gives comes back as an empty string, while hash and track
        // 2 come through unchanged.
        assertEquals("", params.get("track1").getAsString());
        assertEquals("4111111111111111=2512", params.get("track2").getAsString());
    }

    @Test
    public void secondPaymentWhileOneRunsGetsTheBusyAnswer() throws Exception {
        // hold keeps the first purchase without a result, so it stays running.
        logic.hold = true;
        send("{\"method\":\"Purchase\",\"step\":1,\"params\":{\"amount\":\"1,00\"}}");
        // Waits up to 200 × 50 ms, about 10 s, for the first purchase to reach the logic.
        for (int i = 0; logic.command == null && i < 200; i++) Thread.sleep(50);
        // The second purchase is answered at once as deviceBusy, with its own step 2 and no error,
        // and the logic still holds the first purchase's 100.
        JsonObject busy = call("{\"method\":\"Purchase\",\"step\":2,\"params\":{\"amount\":\"2,00\"}}");
        assertEquals(2, busy.get("step").getAsInt());
        assertFalse(busy.get("error").getAsBoolean());
        assertEquals("deviceBusy", busy.getAsJsonObject("params").get("msgType").getAsString());
        assertEquals(100L, (long) logic.command.getAmount());

        // Clearing hold lets getECRResult build the result, and the first purchase's answer, step
        // 1, then arrives.
        logic.hold = false;
        JsonObject sale = read();
        assertEquals(1, sale.get("step").getAsInt());
        assertEquals("1.00", sale.getAsJsonObject("params").get("amount").getAsString());
    }

    @Test
    public void paymentErrorsAreAnsweredWithoutTheLogic() throws Exception {
        // An amount that is not a number is answered with an error and its description.
        JsonObject answer = call("{\"method\":\"Purchase\",\"step\":0,\"params\":{\"amount\":\"abc\"}}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Оперція неможлива", answer.get("errorDescription").getAsString());

        // GetBalance without params is an error too, and the answer keeps the request's step 5.
        JsonObject noParams = call("{\"method\":\"GetBalance\",\"step\":5}");
        assertEquals(5, noParams.get("step").getAsInt());
        assertTrue(noParams.get("error").getAsBoolean());
        assertEquals("Неизвестная ошибка.", noParams.get("errorDescription").getAsString());
        // Neither request reached the logic.
        assertNull(logic.command);
    }

    @Test
    public void unknownMethodGetsNoAnswerAndTheConnectionGoesOn() throws Exception {
        send("{\"method\":\"Transfer\",\"step\":0}");
        // Gives the service time to answer Transfer if it were going to. If it had, call would
        // read that answer and the method check would fail.
        Thread.sleep(300);
        assertEquals("PingDevice", call("{\"method\":\"PingDevice\",\"step\":0}").get("method").getAsString());
    }
}
