/*
 * Runs an ASAP sale from a client to the terminal's ASAP server over a simulated USB serial line,
 * and checks that it reaches EcrTestLogic. LinePort gives both transports one linked pair of
 * IUsbPort ends: the terminal's end reads and writes the named line directly, and the client's end
 * goes through the far end plugged into it. Instead of onboarding, the test rebuilds the server
 * singleton on the USB transport. It then gives the server the certificates and keys of the ASAP
 * tests' own PKI, whose root is pinned in the X.509 shadow. tearDown undoes the static changes:
 * the transport type goes back to INTENT and the singletons are emptied.
 */
package com.sdk.common.cashbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.sdk.common.AbstractLogic;
import com.sdk.common.CashboxSettings;
import com.sdk.common.CashboxSettingsPreferences;
import com.sdk.common.CommonConfig;
import com.sdk.stubs.devices.Line;
import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.IUsbPort;
import com.torrovik.asap.ShadowX509Utils;
import com.torrovik.asap.UsbTransport;
import com.torrovik.asap.client.ASAPClient;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.server.ASAPServer;
import com.torrovik.cardterminal.CashboxService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;

/**
 * A cash register's ASAP client drives the service's ASAP server over USB: WTTP packets on the
 * two ends of a serial line, the port handed in through ASAPConfig as a host app does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowX509Utils.class)
public class AsapSerialUsbCashboxTest {
    /**
     * Name of the line that both ends meet on.
     */
    private static final String LINE = "asap-usb";
    /**
     * The terminal-side end; its other field holds the client-side end.
     */
    private final LinePort port = LinePort.pair();
    private ServiceController<CashboxService> service;

    @After
    public void tearDown() throws Exception {
        // service is null when the test failed before creating it.
        if (service != null) service.destroy();
        // getServer and getClient return the terminal end and the far end, so each transport built
        // on them is stopped.
        UsbTransport.getServer(port.getServer()).stop();
        UsbTransport.getClient(port.getClient()).stop();
        // Unplugs the client's far end from the line.
        port.other.far.unplug();
        // With the type back to INTENT, the server singleton is emptied and its static transport
        // is read again from ASAPConfig, so the next getInstance builds on that transport.
        ASAPConfig.setTransportType(ASAPTransport.Type.INTENT);
        setStatic(ASAPServer.class, "ourInstance", null);
        setStatic(ASAPServer.class, "transport", ASAPConfig.Server.getTransport());
        // the next test class gets the SDK's own logic, not this test's
        setStatic(AbstractLogic.class, "ourInstance", null);
    }

    @Test
    public void asapSaleOverUsbReachesTheEcrLogic() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Puts the device clock at real time, since the certificates and sessions are checked
        // against it.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // Registers itself as the logic the service hands the sale to.
        EcrTestLogic logic = new EcrTestLogic();
        CommonConfig.setClassActivity(Activity.class);
        Object pki = pki();
        // Pins the test root's SHA-1 so the shadowed X.509 checks accept both test chains.
        ShadowX509Utils.pinnedRootSha1 = pki(pki, "rootSha1");

        // Port and type are set first, so the transport read from ASAPConfig.Server below is the
        // USB one.
        ASAPConfig.setUsbPort(port);
        ASAPConfig.setTransportType(ASAPTransport.Type.USB);
        // the terminal's server as it is after onboarding: its own chain and key, on the USB port
        if (ASAPServer.getInstance() != null) ASAPServer.getInstance().stop();
        // Nulling the singleton and resetting its static transport makes getInstance(context)
        // build a new server on the USB port.
        setStatic(ASAPServer.class, "ourInstance", null);
        setStatic(ASAPServer.class, "transport", ASAPConfig.Server.getTransport());
        ASAPServer server = ASAPServer.getInstance(context);
        server.reset();
        // The server gets the chain and key a terminal would hold after onboarding.
        server.setCertChain(pki(pki, "serverChain"));
        server.setPrivateKey(pki(pki, "serverKey"));

        CashboxSettings.ECRSettings ecr = new CashboxSettings.ECRSettings();
        ecr.setCashRegisterProtocol(CashboxSettings.ECRSettings.Protocol.ASAP);
        ecr.setCommunicationType(CashboxSettings.ECRSettings.CommunicationType.USB);
        CashboxSettings settings = new CashboxSettings();
        settings.setEcrSettings(ecr);
        // Default COM/USB settings are saved along with the ECR choice.
        settings.setComUsbSettings(new CashboxSettings.ComUsbSettings());
        CashboxSettingsPreferences.saveCashboxSettings(settings, context);
        // Only onCreate runs here.
        service = Robolectric.buildService(CashboxService.class).create();
        // The service starts the server on another thread; this waits up to 200 × 20 ms, about 4
        // s, for stopped() to turn false.
        for (int i = 0; server.stopped() && i < 200; i++) Thread.sleep(20);

        ASAPClient client = ASAPClient.getInstance();
        client.clear();
        client.setCertChain(pki(pki, "clientChain"));
        client.setPrivateKey(pki(pki, "clientKey"));
        // The client's transport sits on the far end, the side the server does not read.
        client.setTransport(UsbTransport.getClient(port.getClient()));
        SaleResponse response = client.execute(context, new SaleRequest(1250, 980, "token"), SaleResponse.class);

        assertTrue(response.isSuccess());
        assertEquals(1250L, (long) logic.command.getAmount());
        assertEquals("token", logic.command.getToken());
        assertEquals(1250L, response.getAmount());
        assertEquals("42", response.getUniqTrxNumber());
    }

    /**
     * Writes a static field by name through reflection, private fields included; passing null
     * empties a singleton.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The ASAP tests' own root CA with a client and a server certificate. */
    private static Object pki() throws Exception {
        // TestPki is loaded by name and built through its private no-argument constructor, so each
        // call makes a new instance.
        Constructor<?> constructor = Class.forName("com.torrovik.asap.TestPki").getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Reads one String field of that PKI object by name, such as "serverChain" or "clientKey".
     */
    private static String pki(Object pki, String name) throws Exception {
        Field field = pki.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(pki);
    }

    /** A host app's USB port: the terminal's end of the line serves, its far end is the client's. */
    private static class LinePort implements IUsbPort {
        /**
         * The line's far end on the client side. Null marks the terminal side, which uses Line's
         * static read and write by line name.
         */
        private final Line.FarEnd far;
        /**
         * The opposite end of the pair, linked both ways in pair().
         */
        private LinePort other;
        /**
         * Only open and close change it; read and write do not check it.
         */
        private boolean open;

        private LinePort(Line.FarEnd far) {
            this.far = far;
        }

        /**
         * Builds both ends, links them to each other and returns the terminal end.
         */
        static LinePort pair() {
            LinePort terminal = new LinePort(null);
            terminal.other = new LinePort(Line.plug(LINE));
            terminal.other.other = terminal;
            return terminal;
        }

        /**
         * Both methods choose by far, so whichever end they are called on, the client is the
         * far-end port and the server is the terminal port.
         */
        @Override public IUsbPort getClient() { return far != null ? this : other; }
        @Override public IUsbPort getServer() { return far == null ? this : other; }
        @Override public void open() { open = true; }
        @Override public void close() { open = false; }
        @Override public boolean isOpen() { return open; }

        @Override
        public byte[] read(int expectedSize, int timeout) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            try {
                for (int i = 0; got.size() < expectedSize && i <= timeout / 10; i++) {
                    if (far != null) {
                        // The far end waits up to 10 ms for the bytes still missing.
                        byte[] bytes = far.read(expectedSize - got.size(), 10);
                        got.write(bytes, 0, bytes.length);
                    } else {
                        byte[] buffer = new byte[expectedSize - got.size()];
                        // Line.read returns how many bytes were ready; when there are none, the
                        // loop sleeps 10 ms before the next round.
                        int n = Line.read(LINE, buffer, buffer.length);
                        got.write(buffer, 0, n);
                        if (n == 0) Thread.sleep(10);
                    }
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and returns the bytes read so far.
                Thread.currentThread().interrupt();
            }
            return got.toByteArray();
        }

        @Override
        public void write(byte[] buffer) {
            // Each end writes toward the other side of the same line.
            if (far != null) far.write(buffer);
            else Line.write(LINE, buffer, buffer.length);
        }
    }
}
