/*
 * Robolectric tests of CommandsLogicTask and of single commands run against a CommandServer. setUp
 * starts LoopTerminal, loads four keys into the terminal's crypto device, stores the server's root
 * certificate and points CommandsFactory at the server over HTTPS on localhost. Each test queues
 * server replies with script or next, or runs commands itself. It then polls server.received, the
 * JSON messages the terminal sent, through count, value and find. Those helpers hold the list's
 * lock, because the list is read while the exchange is still going on.
 */
package com.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.payneteasy.tlv.HexUtil;
import com.sdk.common.entities.EcrData;
import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.messages.aria.commands.LoopTerminal;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.rkl.RKLFilesUtils;
import com.sdk.common.services.aria.CommandsFactory;
import com.sdk.common.ui.FormResult;
import com.sdk.stubs.command.CommandServer;
import com.sdk.stubs.devices.Paper;
import com.sdk.stubs.devices.TestCard;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.common.AddressType;
import com.torrovik.common.Files;
import com.torrovik.common.Protocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The command loop against the command server stand-in: a sale from IDLE to END_TRX. */
@RunWith(RobolectricTestRunner.class)
public class CommandsLogicTaskTest {

    private Context context;
    private CommandServer server;
    private CommandsLogicTask task;

    @Before
    public void setUp() throws Exception {
        // LoopTerminal.start gives the context that every later call in the test uses.
        context = LoopTerminal.start();
        CommonConfig.setFlavor("T1");
        CommonConfig.setApplicationId(context.getPackageName());
        CommonConfig.setVersion("1.0");
        // The keys go into the crypto device of the AbstractTerminal singleton, the same device
        // the task later uses.
        BaseCryptoDevice cryptoDevice = AbstractTerminal.getInstance().getCryptoDevice();
        cryptoDevice.saveKLK(HexUtil.parseHex("0123456789ABCDEFFEDCBA9876543210"));
        cryptoDevice.saveMMAC(HexUtil.parseHex("89ABCDEF0123456776543210FEDCBA98"));
        cryptoDevice.saveSMAC(HexUtil.parseHex("00112233445566778899AABBCCDDEEFF"));
        cryptoDevice.saveMPIN(HexUtil.parseHex("FFEEDDCCBBAA99887766554433221100"));
        // mkdirs just returns false when a directory already exists, so this setup can run before
        // every test.
        new File(context.getFilesDir(), "rkl").mkdirs();
        new File(context.getFilesDir(), "conffiles").mkdirs();
        server = new CommandServer();
        RKLFilesUtils.saveCertificate(context, server.getRootPem(), Files.Name.CERT_FILE_ROOT);
        // The port comes from the running CommandServer, so every request from the terminal
        // reaches this test's server.
        CommandsFactory.reload(context, "localhost", AddressType.DNS, String.valueOf(server.getPort()), Protocol.HTTPS);
    }

    @After
    public void tearDown() {
        // Only the tests that start the loop create a task. A task that is left running would keep
        // calling a server that has been closed.
        if (task != null) {
            task.stop(true);
        }
        server.close();
    }

    @Test
    public void saleRunsFromIdleToEndTrxAndHandsTheResultToTheCashRegister() throws Exception {
        // Amount 1250 and currency 643 match the ECR command set below. The amount is also checked
        // in the result.
        JsonObject[] sale = CommandServer.sale("1250", "643");
        // Adds SPIN to the DETAILS of the second scripted message.
        sale[1].getAsJsonObject("DETAILS").addProperty("SPIN", "0123456789ABCDEF0123456789ABCDEF");
        server.script("1", sale);
        // The card must be present before the loop starts, or the sale has no card to read.
        TestCard.inserted = true;
        // GENERATE AC answers (format 1: CID, ATC, AC): an ARQC, then a TC.
        TestCard.answers.put("80AE80", HexUtil.parseHex("800B800001A1A2A3A4A5A6A7A89000"));
        // Response template 80 with length 0B, 11 bytes: CID 40, ATC 0001 and eight AC bytes, then
        // status 9000. AC2 below must carry these eight bytes.
        TestCard.answers.put("80AE40", HexUtil.parseHex("800B400001B1B2B3B4B5B6B7B89000"));
        // The field is declared on com.sdk.pos.PaymentLogic. Field.set throws unless the
        // AbstractLogic instance is of that class.
        Field ecr = Class.forName("com.sdk.pos.PaymentLogic").getDeclaredField("isECREnabled");
        ecr.setAccessible(true);
        ecr.set(AbstractLogic.getInstance(), true);
        AbstractLogic.getInstance().setECRCommand(EcrCommand.builder().operation(1).amount(1250L).currency(643).build());

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        task = CommandsLogicTask.INSTANCE(context, activity);
        // The start callback does nothing here. The test watches the ECR result and the server
        // traffic instead.
        task.start(() -> { });
        EcrData result = waitEcrResult();
        // The card is taken out, as the terminal asks at the end of the session.
        TestCard.inserted = false;

        assertTrue(result.isSuccess());
        assertEquals("1250", result.getAmount());
        assertTrue(result.getReceipt().contains("APPROVED"));
        assertTrue(Paper.text(), Paper.text().contains("APPROVED"));
        // answered lists the keys of each sent message and is used only in assert messages.
        List<String> answered = new ArrayList<>();
        synchronized (server.received) {
            for (JsonObject message : server.received) {
                answered.add(String.join(",", message.keySet()));
            }
        }
        // find checks the first message that has the key. A later message with the same key is
        // never looked at.
        assertTrue(answered.toString(), find("AID", "A000000003"));
        assertTrue(answered.toString(), find("AC1", "A1A2A3A4A5A6A7A8"));
        assertTrue(answered.toString(), find("AC2", "B1B2B3B4B5B6B7B8"));
        assertNotNull(answered.toString(), value("PINBLOCK"));
    }

    /** UPDATE_STOPLISTS loads the server's list into Room; CHECK_STOPLIST then finds a card on it. */
    @Test
    public void stopListUpdateThenCheck() throws Exception {
        // A zip holding PAN.json that adds one prefix, 476173.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("PAN.json"));
            out.write("{\"removed\":[],\"added\":[\"476173\"]}".getBytes(StandardCharsets.UTF_8));
        }
        // Served under the list type named in the UPDATE_STOPLISTS command.
        server.files.put("PAN", zip.toByteArray());
        // The card number starts with the prefix the update adds.
        String check = "{\"CMD\":\"CHECK_STOPLIST\",\"DETAILS\":{\"METHOD\":\"STR_PREFIX\",\"LIST\":\"PAN\",\"DATA\":\"4761739001010010\"}}";
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // One worker runs the three commands in order: check, update, check again. The expected
        // answers are 0, 0 and then non-zero, because the PAN is on the list only after the
        // update.
        Future<Message[]> answers = worker.submit(() -> new Message[]{
                LoopTerminal.command(check).execute(context),
                LoopTerminal.command("{\"CMD\":\"UPDATE_STOPLISTS\",\"DETAILS\":{\"CMD_ID\":\"2\",\"SUPPLIER\":\"BANK\","
                        + "\"LISTS\":[{\"LAST_UPDATE\":\"1700000000000\",\"TYPE\":\"PAN\"}]}}").execute(context),
                LoopTerminal.command(check).execute(context)});
        // The receipt form waits for the user; the user closes it.
        while (!answers.isDone()) {
            // A new FormResult every 50 ms closes each form that waits, until all three commands
            // have finished.
            AbstractLogic.getInstance().setResult(new FormResult());
            Thread.sleep(50);
        }
        worker.shutdown();

        assertEquals("0", answers.get()[0].getErrorCode());
        assertEquals("0", answers.get()[1].getErrorCode());
        assertNotEquals("0", answers.get()[2].getErrorCode());
    }

    /** EXEC_FLOW: the flow is stored and run on the terminal; where it finished goes with the next INIT. */
    @Test
    public void execFlowRunsOnTerminalAndReportsItsEnd() throws Exception {
        // One NO_OP step whose only action jumps to FINISH and sets FIN_RESULT to OK.
        server.next(CommandServer.command("EXEC_FLOW", "{\"FLOW_ID\":\"F1\",\"FLOW_HASH\":\"H1\",\"STEPS\":["
                + "{\"CMD\":\"NO_OP\",\"STEP_ID\":\"S1\",\"DETAILS\":{},"
                + "\"ACTIONS\":[{\"GOTO\":\"FINISH\",\"SET_VARS\":[{\"VAR\":\"FIN_RESULT\",\"VALUE\":\"OK\"}]}]}]}"));
        // Each unknown command ends a session. The next INIT is where the finished flow's ENDPOINT
        // is expected.
        for (int i = 0; i < 3; i++) {
            server.next(CommandServer.command("NOT_A_COMMAND", "{}"));
        }

        task = CommandsLogicTask.INSTANCE(context, Robolectric.buildActivity(Activity.class).create().get());
        task.start(() -> { });

        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s for the first message carrying ENDPOINT.
        while (count("ENDPOINT") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // value gives ENDPOINT as JSON text because it is an object, so it is parsed again here.
        JsonObject endpoint = JsonParser.parseString(value("ENDPOINT")).getAsJsonObject();
        assertEquals("F1", endpoint.get("FLOW_ID").getAsString());
        assertEquals("S1", endpoint.get("STEP_ID").getAsString());
        assertTrue(endpoint.get("VARIABLES").toString().contains("FIN_RESULT"));
    }

    /** A command the terminal does not know ends the session; the loop goes on with a new INIT. */
    @Test
    public void unknownCommandStartsNewSession() throws Exception {
        for (int i = 0; i < 5; i++) {
            // More than the test waits for, so the loop never reaches an IDLE that outlives it.
            server.next(CommandServer.command("NOT_A_COMMAND", "{}"));
        }

        task = CommandsLogicTask.INSTANCE(context, Robolectric.buildActivity(Activity.class).create().get());
        task.start(() -> { });

        long end = System.currentTimeMillis() + 30000;
        // Each session sends VERSION_T, so 2 means a second session has started. The loop stops at
        // 2, and a third session arriving before the check would fail the assert.
        while (count("VERSION_T") < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, count("VERSION_T"));
    }

    /** A task whose activity is gone is replaced; one with a live activity is kept. */
    @Test
    public void taskWithoutActivityIsReplaced() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Built with a null activity, which the next call with a real activity must replace.
        CommandsLogicTask withoutActivity = CommandsLogicTask.INSTANCE(context, null);
        task = CommandsLogicTask.INSTANCE(context, activity);

        assertNotSame(withoutActivity, task);
        // A second call with a task whose activity is live gives back the same object.
        assertSame(task, CommandsLogicTask.INSTANCE(context, activity));
    }

    private int count(String key) {
        int count = 0;
        synchronized (server.received) {
            for (JsonObject message : server.received) {
                if (message.has(key)) count++;
            }
        }
        return count;
    }

    /** As CashboxService takes it: the first ECR result the loop hands over. */
    private EcrData waitEcrResult() throws InterruptedException {
        // Waits up to 60 s and fails with everything the server received.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // lockWithResult reads the result under AbstractLogic's own lock.
            EcrData result = AbstractLogic.getInstance().lockWithResult(() -> AbstractLogic.getInstance().getECRResult());
            if (result != null) {
                // Clearing the ECR command once a result is taken matches what the test expects of
                // the cash register side.
                AbstractLogic.getInstance().setECRCommand(null);
                return new EcrData(result);
            }
            // Runs pending main-looper work on each pass, because Robolectric does not run it by
            // itself.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        throw new AssertionError("no ECR result; server got " + server.received);
    }

    private boolean find(String key, String expected) {
        return expected.equals(value(key));
    }

    /**
     * Returns the first message that has the key, or null when none does.
     */
    private String value(String key) {
        synchronized (server.received) {
            for (JsonObject message : server.received) {
                if (message.has(key)) {
                    // A primitive is returned as its string. An object or array is returned as
                    // JSON text.
                    return message.get(key).isJsonPrimitive() ? message.get(key).getAsString() : message.get(key).toString();
                }
            }
        }
        return null;
    }
}
