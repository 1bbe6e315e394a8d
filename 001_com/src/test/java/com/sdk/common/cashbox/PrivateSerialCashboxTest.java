/*
 * Drives the Private JSON protocol over serial lines as a Basewin P2000L, once on the RS232 COM
 * path and once on the USB path. setUp builds and initialises that terminal and registers
 * EcrTestLogic. start plugs the test's end onto a named line, saves Private settings for the
 * chosen communication type and creates the service. call ends each request with a NUL byte and
 * collects the answer up to its own NUL. Both tests run the same exchange: a CheckConnection that
 * must not reach the logic, then a Purchase that must.
 */
package com.sdk.common.cashbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sdk.common.CashboxSettings;
import com.sdk.common.CashboxSettingsPreferences;
import com.sdk.common.CommonConfig;
import com.sdk.pos.TerminalFactory;
import com.sdk.stubs.devices.Line;
import com.torrovik.cardterminal.CashboxService;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.common.preferences.EncryptPreferences;
import com.torrovik.utils.logger.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.natives.AndroidKeyStoreProvider;

/**
 * A cash register speaking the Private protocol to the service over the P2000L's serial lines:
 * the RS232 base-station port and the USB port, the test playing the far end of the line.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateSerialCashboxTest {
    private EcrTestLogic logic;
    private ServiceController<CashboxService> service;
    private Line.FarEnd ecr;

    @Before
    public void setUp() throws Exception {
        logic = new EcrTestLogic();
        CommonConfig.setClassActivity(Activity.class);
        Application app = RuntimeEnvironment.getApplication();
        Logger.instance(app);
        AndroidKeyStoreProvider.install();
        // The Build values choose the terminal model, and clearTerminal drops any terminal an
        // earlier test made so this one is built.
        ShadowBuild.setManufacturer("Basewin");
        ShadowBuild.setModel("P2000L");
        AbstractTerminal.clearTerminal();
        TerminalFactory.getInstance();
        CountDownLatch init = new CountDownLatch(1);
        AbstractTerminal.getInstance().init(app, null, new EncryptPreferences(), new InitCallback() {
            @Override public void wasInit() { init.countDown(); }
            @Override public void wasNotInit(Throwable throwable) { }
        });
        // Init may complete through main-thread work. Each round waits 10 ms for the latch and
        // then runs pending looper work, for at most 500 rounds (about 5 s), after which the
        // assertion fails if init never came.
        for (int i = 0; i < 500 && !init.await(10, TimeUnit.MILLISECONDS); i++) shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, init.getCount());
    }

    @After
    public void tearDown() throws Exception {
        // Each field is null when the test did not get as far as start.
        if (service != null) service.destroy();
        if (ecr != null) ecr.unplug();
        EcrTestLogic.clear();
    }

    private void start(CashboxSettings.ECRSettings.CommunicationType type, String line) {
        // The test's end is plugged on this path, so an answer only arrives if the service opens
        // the same path for this communication type.
        ecr = Line.plug(line);
        CashboxSettings.ECRSettings ecrSettings = new CashboxSettings.ECRSettings();
        ecrSettings.setCashRegisterProtocol(CashboxSettings.ECRSettings.Protocol.PRIVAT);
        ecrSettings.setCommunicationType(type);
        CashboxSettings.ComUsbSettings com = new CashboxSettings.ComUsbSettings();
        // The baud rate is saved as a string, with 8 data bits, no parity and one stop bit.
        com.setBaudrate("2580");
        com.setNumberOfBits(8);
        com.setParty(CashboxSettings.ComUsbSettings.Parity.NONE);
        com.setStopBits(CashboxSettings.ComUsbSettings.StopBits._1);
        CashboxSettings settings = new CashboxSettings();
        settings.setEcrSettings(ecrSettings);
        settings.setComUsbSettings(com);
        CashboxSettingsPreferences.saveCashboxSettings(settings, RuntimeEnvironment.getApplication());
        // The settings are saved before onCreate runs, which is when the service reads them.
        service = Robolectric.buildService(CashboxService.class).create();
    }

    private JsonObject call(String json) throws Exception {
        ecr.write((json + "\0").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // Reads in chunks of up to 1024 bytes, waiting 200 ms each, until the last byte read is
        // NUL. The size check comes first so the index is never -1, and after 50 reads (about 10
        // s) it throws with what it has.
        for (int i = 0; answer.size() == 0 || answer.toByteArray()[answer.size() - 1] != 0; i++) {
            if (i == 50) throw new IOException("no answer: " + answer);
            answer.write(ecr.read(1024, 200));
        }
        String text = answer.toString("UTF-8");
        // Drops the trailing NUL before parsing.
        return JsonParser.parseString(text.substring(0, text.length() - 1)).getAsJsonObject();
    }

    private void checkConnectionAndPurchase() throws Exception {
        JsonObject check = call("{\"method\":\"CheckConnection\",\"step\":1}");
        assertEquals("CheckConnection", check.get("method").getAsString());
        assertFalse(check.get("error").getAsBoolean());
        assertEquals("0000", check.getAsJsonObject("params").get("responseCode").getAsString());
        // The service answers CheckConnection itself, so no command reaches the logic.
        assertNull(logic.command);

        // "12,50" uses a decimal comma; it reaches the logic as 1250 and comes back as "12.50".
        JsonObject sale = call("{\"method\":\"Purchase\",\"step\":2,\"params\":{\"amount\":\"12,50\"}}");
        assertEquals(1250L, (long) logic.command.getAmount());
        assertEquals(1, logic.command.getOperation());
        // The answer carries the request's step, 2.
        assertEquals(2, sale.get("step").getAsInt());
        assertFalse(sale.get("error").getAsBoolean());
        assertEquals("12.50", sale.getAsJsonObject("params").get("amount").getAsString());
        // The invoice number comes from EcrTestLogic's result.
        assertTrue(sale.getAsJsonObject("params").has("invoiceNumber"));
    }

    @Test
    public void privateRequestsOverRs232() throws Exception {
        // COM is the RS232 base-station port.
        start(CashboxSettings.ECRSettings.CommunicationType.COM, "/dev/ttyUSB1");
        checkConnectionAndPurchase();
    }

    @Test
    public void privateRequestsOverUsb() throws Exception {
        start(CashboxSettings.ECRSettings.CommunicationType.USB, "/dev/ttyUSB20");
        checkConnectionAndPurchase();
    }
}
