/*
 * Runs ASAPClient.execute for a sale against a live ASAPServer over the two-point, TCP and intent
 * transports and checks the answer built by the test receiver. setUp gives the singleton client
 * the test PKI's chain and key; each test then restarts the per-process server on its transport
 * through startServer, which sets the transport type, drops the old instance by reflection and
 * installs the server chain and key. rawError sends hand-built XML to read the tail's error code
 * directly: 100 for requests without a session and 300 for wrong signatures.
 */
package com.torrovik.asap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.torrovik.asap.client.ASAPClient;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.protocol.AuthRequest;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.GetDataExchangeRequest;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.InitRequest;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.SetDataExchangeRequest;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.CardDataRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.StatusRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.BalanceResponse;
import com.torrovik.asap.protocol.response.CardDataResponse;
import com.torrovik.asap.protocol.response.ErrorReason;
import com.torrovik.asap.protocol.response.LogResponse;
import com.torrovik.asap.protocol.response.ReconciliationResponse;
import com.torrovik.asap.protocol.response.RefundResponse;
import com.torrovik.asap.protocol.response.ReportResponse;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.protocol.response.StatusResponse;
import com.torrovik.asap.protocol.response.VoidResponse;
import com.torrovik.asap.server.ASAPServer;
import com.torrovik.asap.server.RequestReceiver;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ASAPClient.execute against ASAPServer over each transport: INIT, AUTH, XCHG (with WAIT polling)
 * and the refusals of the server's helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowX509Utils.class)
public class ASAPExchangeTest {

    /**
     * Static so the key material is built once, by the first test that runs, and reused by the
     * rest.
     */
    private static TestPki pki;

    private Context context;
    /**
     * One receiver per test instance, so sales counts only the sales of the running test.
     */
    private final SaleReceiver receiver = new SaleReceiver();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The code under test reads System.currentTimeMillis() from Robolectric's clock: start it
        // at the real time, as the session lifetimes are counted from 0 otherwise.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        if (pki == null) {
            pki = new TestPki();
        }
        // Pins the test root's SHA-1 in the shadow installed by @Config, so chains from this PKI
        // pass the fingerprint check.
        ShadowX509Utils.pinnedRootSha1 = pki.rootSha1;
        ASAPClient client = ASAPClient.getInstance();
        // clear() comes before the chain and key are set, so the INIT and AUTH counts below start
        // from a client with no state from earlier tests.
        client.clear();
        client.setCertChain(pki.clientChain);
        client.setPrivateKey(pki.clientKey);
    }

    @Test
    public void saleOverTwoPointPassesInitAuthXchgAndPollsWait() throws Exception {
        startServer(ASAPTransport.Type.TWO_POINT);
        // The receiver sleeps 1200 ms on each sale, so the server answers XCHG with WAIT in the
        // meantime and the client must poll.
        receiver.delayMs = 1200;
        // Wraps point one and counts the requests by state; null names no state, unlike the
        // signature test, where the named state's request is refused with 300.
        TapTransport tap = new TapTransport(TwoPointTransport.getPointOne(), null);
        ASAPClient.getInstance().setTransport(tap);

        SaleResponse response = ASAPClient.getInstance().execute(context, new SaleRequest(1500, 643, "T1"), SaleResponse.class);

        assertEquals(1, tap.count("INIT"));
        assertEquals(1, tap.count("AUTH"));
        // At least two XCHG requests: the first is answered WAIT during the receiver's delay, and
        // a later one gets the sale.
        assertTrue("WAIT answers polled", tap.count("XCHG") >= 2);
        assertEquals(1, receiver.sales);
        assertSale(response);
    }

    @Test
    public void saleOverTcpOnLocalhost() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Set before startServer, so the server listens on the same port the client connects to.
        ASAPConfig.setTcpTransportPort(port);
        startServer(ASAPTransport.Type.TCP);
        ASAPClient.getInstance().setTransport(TCPTransport.getClient("127.0.0.1", port));

        assertSale(ASAPClient.getInstance().execute(context, new SaleRequest(1500, 643, "T1"), SaleResponse.class));
    }

    @Test
    public void saleOverIntents() throws Exception {
        startServer(ASAPTransport.Type.INTENT);
        ASAPClient.getInstance().setTransport(new DefaultAndroidTransport(DefaultAndroidTransport.Type.CLIENT));

        // The broadcasts are delivered on the main looper, which this (test) thread runs.
        FutureTask<SaleResponse> sale = new FutureTask<>((Callable<SaleResponse>) () ->
                ASAPClient.getInstance().execute(context, new SaleRequest(1500, 643, "T1"), SaleResponse.class));
        // The sale runs on its own thread because execute blocks until the answer, while the
        // broadcasts are only delivered when this thread idles the main looper.
        new Thread(sale).start();
        long end = System.currentTimeMillis() + 60_000;
        // Idles the main looper every 5 ms for up to 60 s; if the sale is still not done, get
        // below times out after one second and the test fails.
        while (!sale.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertSale(sale.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void requestsWithoutSessionAreAskedForInit() throws Exception {
        startServer(ASAPTransport.Type.TWO_POINT);

        // AUTH, XCHG, GETDATAEXCHANGE and SETDATAEXCHANGE sent before any INIT are each answered
        // 100, "need INIT".
        assertEquals(100, rawError(new Head("0.2.5:2.1", "0A0B0C", ExchangeState.AUTH, "5"), new AuthRequest("0102"), "0A"));
        assertEquals(100, rawError(new Head("0.2.5:2.1", "0A0B0C", ExchangeState.XCHG, "6"), new SaleRequest(1, 643, "T"), "0A"));
        assertEquals(100, rawError(new Head("0.2.5:2.1", "0A0B0C", ExchangeState.GETDATAEXCHANGE, "8"), new GetDataExchangeRequest(), "0A"));
        assertEquals(100, rawError(new Head("0.2.5:2.1", "0A0B0C", ExchangeState.SETDATAEXCHANGE, "9"), new SetDataExchangeRequest("", 0), "0A"));
    }

    @Test
    public void wrongSignaturesAreRefusedWith300() throws Exception {
        startServer(ASAPTransport.Type.TWO_POINT);
        // An INIT whose signature is the bare "0A0B" is refused with 300.
        assertEquals(300, rawError(new Head("0.2.5:2.1", "0A0B0C0D", ExchangeState.INIT, "7"), new InitRequest(pki.clientChain), "0A0B"));

        for (String state : new String[]{"AUTH", "XCHG"}) {
            // Each state gets a new client session, so INIT and AUTH run again before the tampered
            // state.
            ASAPClient.getInstance().clear();
            ASAPClient.getInstance().setTransport(new TapTransport(TwoPointTransport.getPointOne(), state));
            try {
                ASAPClient.getInstance().execute(context, new SaleRequest(1500, 643, "T1"), SaleResponse.class);
                fail(state + " with a wrong signature was accepted");
            } catch (ASAPException e) {
                assertTrue(e.getMessage(), e.getMessage().endsWith("response code = 300"));
            }
        }
        // Neither refused exchange may reach the receiver.
        assertEquals(0, receiver.sales);
    }

    /**
     * Builds the XML request by hand and sends it through point one with a 2000 ms timeout,
     * bypassing ASAPClient, so a request can break protocol order and its tail error is returned
     * as the server gave it.
     */
    private int rawError(Head head, Object body, String sign) throws Exception {
        RequestWrapper<Body.Field_V2> request = new RequestWrapper<>(head, new Body<>(new FieldsSerializer().serialize(body)), new Tail(sign));
        byte[] result = TwoPointTransport.getPointOne().exchange(context, request.toXmlString().getBytes(StandardCharsets.UTF_8), 2000);
        return ResponseWrapper.fromResult(result).getTail().getError();
    }

    /**
     * Amount, currency, token and operation code 1 come back from the request through new
     * SaleResponse(request); the auth code and receipt text come from SaleReceiver.
     */
    private void assertSale(SaleResponse response) {
        assertTrue(response.isSuccess());
        assertEquals(ErrorReason.NO_ERROR, response.getErrorReason());
        assertEquals(1, response.getOperationCode());
        assertEquals(1500, response.getAmount());
        assertEquals(643, response.getCurrency());
        assertEquals("T1", response.getToken());
        assertEquals("123456", response.getAuthCode());
        assertEquals("RECEIPT\nLINE 2", response.getPrintData());
    }

    /**
     * Points ASAPServer at a transport of this type (its transport is chosen once per process, so
     * it is replaced here) and starts it with the test receiver.
     */
    /**
     * The ASAP server is one per process: the next one is made anew on the configured transport,
     * not one an earlier test left running.
     */
    public static void dropServer() throws Exception {
        // getInstance() without a context is taken to return null when no server has been created
        // yet, so the first test skips the teardown.
        ASAPServer server = ASAPServer.getInstance();
        if (server != null) {
            server.stop();
            Field transport = ASAPServer.class.getDeclaredField("transport");
            transport.setAccessible(true);
            // Stops the transport held in the static field; a RuntimeException from it is ignored
            // so the new transport can still be installed.
            try {
                ((ASAPTransport) transport.get(null)).stop();
            } catch (RuntimeException ignored) {
                // a receiver of an earlier test's application
            }
            // The static transport field is replaced by the one for the type just configured, and
            // ourInstance is cleared so the next getInstance(context) builds a new server.
            transport.set(null, ASAPConfig.Server.getTransport());
            Field instance = ASAPServer.class.getDeclaredField("ourInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private void startServer(ASAPTransport.Type type) throws Exception {
        // The type must be set before dropServer, which reads ASAPConfig.Server.getTransport() for
        // the new transport.
        ASAPConfig.setTransportType(type);
        dropServer();
        ASAPServer server = ASAPServer.getInstance(context);
        // reset, then the chain and key, then start: the server has its certificate material in
        // place before it accepts requests.
        server.reset();
        server.setCertChain(pki.serverChain);
        server.setPrivateKey(pki.serverKey);
        server.start(receiver);
    }

    /**
     * Only sales are handled; every other request type returns null.
     */
    static class SaleReceiver implements RequestReceiver {
        /**
         * Volatile because the server's thread increments it while the test thread reads it in the
         * assertions.
         */
        volatile int sales;
        long delayMs;

        @Override
        public SaleResponse saleReceived(SaleRequest request) {
            sales++;
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            // The response is built from the request, so the amount, currency and token match what
            // the client sent.
            SaleResponse response = new SaleResponse(request);
            response.setSuccess(true);
            response.setErrorReason(ErrorReason.NO_ERROR);
            response.setAuthCode("123456");
            response.setPrintData("RECEIPT\nLINE 2");
            return response;
        }

        @Override
        public VoidResponse voidReceived(VoidRequest request) {
            return null;
        }

        @Override
        public StatusResponse statusReceived(StatusRequest request) {
            return null;
        }

        @Override
        public RefundResponse refundReceived(RefundRequest request) {
            return null;
        }

        @Override
        public BalanceResponse balanceReceived(BalanceRequest request) {
            return null;
        }

        @Override
        public ReconciliationResponse reconciliationReceived(ReconciliationRequest request) {
            return null;
        }

        @Override
        public ReportResponse reportReceived(ReportRequest request) {
            return null;
        }

        @Override
        public LogResponse logReceived(LogRequest request) {
            return null;
        }

        @Override
        public CardDataResponse cardDataReceived(CardDataRequest request) {
            return null;
        }
    }
}
