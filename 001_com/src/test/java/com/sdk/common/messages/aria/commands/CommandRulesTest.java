/*
 * Runs single server commands through the same JSON parsing the command loop uses and checks the
 * Message each one returns, along with what it leaves behind in the stop-list database, the crypto
 * device, the logic's form result and the endpoint database. Each test starts from a terminal that
 * setUp has freshly started. Commands that touch Room run inside LoopTerminal.onWorker together
 * with the database writes they depend on. EXEC_FORM runs on its own executor so that the test
 * thread stays free to supply the form answer.
 */
package com.sdk.common.messages.aria.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.payneteasy.tlv.HexUtil;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.terminal.ExecFormMessage;
import com.sdk.common.messages.terminal.FinishMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.UploadOfflineLogMessage;
import com.sdk.common.services.CommandMac;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.services.RetrospectiveCommandsStorage;
import com.sdk.common.ui.FormResult;
import com.sdk.common.utils.MACUtils;
import com.sdk.common.utils.database.preferences.endpoint.EndpointDatabase;
import com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class CommandRulesTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // The Application returned here is the context every execute call below receives, so the
        // terminal has to be started before any command runs.
        context = LoopTerminal.start();
    }

    @Test
    public void stopListCheckMatchesStoredPrefix() throws Exception {
        // The %s is filled with the PAN. With METHOD STR_PREFIX, a PAN matches when it begins with
        // a stored value of the PAN list.
        String check = "{\"CMD\":\"CHECK_STOPLIST\",\"DETAILS\":{\"CMD_ID\":\"5\",\"METHOD\":\"STR_PREFIX\",\"LIST\":\"PAN\",\"DATA\":\"%s\"}}";
        Message[] results = LoopTerminal.onWorker(() -> {
            // Seeds one PAN entry, 476173. The insert and both checks share one worker job because
            // Room refuses the main thread.
            DatabaseService.getInstance().getService().stopListsDAO().addAll(Collections.singletonList(
                    new StopListDatabaseObject("BANK", 1L, 2L, "PAN", "476173")));
            // 4761739001010010 begins with 476173 and must give FOUND_STOP_LIST. 5100000000000000
            // does not, so it gives "0".
            return new Message[]{LoopTerminal.command(String.format(check, "4761739001010010")).execute(context),
                    LoopTerminal.command(String.format(check, "5100000000000000")).execute(context)};
        });

        assertEquals(CheckStopListCommand.CheckStopListErrors.FOUND_STOP_LIST.code(), results[0].getErrorCode());
        assertEquals("0", results[1].getErrorCode());
    }

    @Test
    public void binRangeNeedsLengthAndBounds() {
        // The single range allows only 16-digit PANs from 4000000000000000 to 4999999999999999.
        String check = "{\"CMD\":\"CHECK_BIN_RANGE\",\"DETAILS\":{\"PAN\":\"%s\",\"RANGES\":["
                + "{\"LENGTH\":\"16\",\"RANGE_LOW\":\"4000000000000000\",\"RANGE_HIGH\":\"4999999999999999\"}]}}";

        // This 16-digit PAN starts with 4, so it fits both the length and the bounds.
        assertEquals("0", LoopTerminal.command(String.format(check, "4761739001010010")).execute(context).getErrorCode());
        // The same digits without the last one give a 15-digit PAN, which breaks LENGTH 16.
        assertEquals(CheckBinRangeCommand.CheckBinRangeErrors.CHECK_BIN_IS_NOT_SUCCESS.code(),
                LoopTerminal.command(String.format(check, "476173900101001")).execute(context).getErrorCode());
    }

    /** Commands kept until LOAD_KEYS are checked with the new keys: a bad MAC clears the keys. */
    @Test
    public void loadKeysRefusesCommandWithBadMac() throws Exception {
        // Fixed KLK, MMAC and SMAC values give MACUtils.calculateMAC and LOAD_KEYS keys to work
        // with.
        BaseCryptoDevice cryptoDevice = AbstractTerminal.getInstance().getCryptoDevice();
        cryptoDevice.saveKLK(HexUtil.parseHex("0123456789ABCDEFFEDCBA9876543210"));
        cryptoDevice.saveMMAC(HexUtil.parseHex("89ABCDEF0123456776543210FEDCBA98"));
        cryptoDevice.saveSMAC(HexUtil.parseHex("00112233445566778899AABBCCDDEEFF"));
        // The kept READ_CARD text has its MAC field zeroed, matching the form MessageJsonTest
        // shows for MAC input.
        String json = "{\"CMD\":\"READ_CARD\",\"MAC\":\"0000000000000000\"}";
        String mac = MACUtils.calculateMAC(json);
        String load = "{\"CMD\":\"LOAD_KEYS\",\"DETAILS\":{\"CMD_ID\":\"4\",\"MPIN\":\"FFEEDDCCBBAA99887766554433221100\"}}";

        // First round: the kept command carries its true MAC, so LOAD_KEYS is accepted.
        RetrospectiveCommandsStorage.addCommand("READ_CARD", new CommandMac(json, mac));
        Message accepted = LoopTerminal.command(load).execute(context);
        // The KCV after the accepted load is the reference the refused load must move away from.
        String loadedKcv = cryptoDevice.getMPINKcvStr();
        // Reversing the hex digits yields a MAC that no longer matches the kept text.
        RetrospectiveCommandsStorage.addCommand("READ_CARD", new CommandMac(json, new StringBuilder(mac).reverse().toString()));
        Message refused = LoopTerminal.command(load).execute(context);

        assertEquals("0", accepted.getErrorCode());
        assertEquals("4", accepted.getCommandId());
        // The refused answer has no error code at all, not a nonzero one.
        assertNull(refused.getErrorCode());
        assertNotEquals(loadedKcv, cryptoDevice.getMPINKcvStr());
    }

    /** Transactions kept by LOG_SAVE_TRX come back summed per currency in UPLOAD_OFFLINE_LOG. */
    @Test
    public void offlineLogUploadSumsSavedTransactions() throws Exception {
        // Every saved transaction uses currency 643, so the upload should show a single total.
        String save = "{\"CMD\":\"LOG_SAVE_TRX\",\"DETAILS\":{\"DATA\":{\"TR_ID\":\"%s\",\"amount\":\"%s\",\"currency\":\"643\"}}}";
        UploadOfflineLogMessage log = LoopTerminal.onWorker(() -> {
            // Amounts 1250 and 750 in the same currency.
            LoopTerminal.command(String.format(save, "T1", "1250")).execute(context);
            LoopTerminal.command(String.format(save, "T2", "750")).execute(context);
            // a new log key that can't be saved (no master key is loaded) leaves the log as it is
            LoopTerminal.command("{\"CMD\":\"RESET_OFFLINE_LOG\",\"DETAILS\":{\"LC\":\"00112233445566778899AABBCCDDEEFF\"}}").execute(context);
            return (UploadOfflineLogMessage) LoopTerminal.command("{\"CMD\":\"UPLOAD_OFFLINE_LOG\",\"DETAILS\":{\"CMD_ID\":\"6\"}}").execute(context);
        });

        assertEquals("0", log.getErrorCode());
        assertEquals("6", log.getCommandId());
        assertEquals(1, log.getTotals().size());
        assertEquals("643", log.getTotals().get(0).getCurr());
        assertEquals("2", log.getTotals().get(0).getCount());
        // 1250 + 750 = 2000 over the two saved transactions.
        assertEquals("2000", log.getTotals().get(0).getAmount());
    }

    /** EXEC_FORM waits for the user's answer to its form and sends back the chosen control. */
    @Test
    public void execFormAnswersWithTheUsersChoice() throws Exception {
        // execute blocks while the form waits for an answer, so it cannot run on the test thread
        // that supplies the answer.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<Message> answer = worker.submit(() -> LoopTerminal.command(
                "{\"CMD\":\"EXEC_FORM\",\"DETAILS\":{\"CMD_ID\":\"8\",\"FORM_ID\":\"120\",\"OP_TIMEOUT\":\"3\"}}").execute(context));
        // Setting the answer again every 50 ms until the future completes means it is present
        // whenever the command starts waiting.
        while (!answer.isDone()) {
            AbstractLogic.getInstance().setResult(new FormResult("2", "YES", "0"));
            Thread.sleep(50);
        }
        worker.shutdown();
        // get() rethrows any exception from execute, wrapped in ExecutionException.
        ExecFormMessage message = (ExecFormMessage) answer.get();

        assertEquals("0", message.getErrorCode());
        assertEquals("8", message.getCommandId());
        assertEquals("2", message.getResultsList().get(0).getResultId());
        assertEquals("YES", message.getResultsList().get(0).getResultValue());
    }

    /** ECR_RESULT without DETAILS answers with its own error code instead of failing. */
    @Test
    public void ecrResultWithoutDetailsAnswersErrorCode() {
        // No DETAILS object, so there is no error code for the command to read.
        Message message = LoopTerminal.command("{\"CMD\":\"ECR_RESULT\"}").execute(context);

        assertEquals(EcrResultCommand.EcrResultErrors.ERROR_CODE_IS_NULL.code(), message.getErrorCode());
    }

    /** FINISH keeps the flow's position for the endpoint and answers the server. */
    @Test
    public void finishSavesFlowAndAnswers() {
        Message message = LoopTerminal.command("{\"CMD\":\"FINISH\",\"DETAILS\":{\"CMD_ID\":\"9\",\"FLOW_ID\":\"F1\",\"STEP_ID\":\"S3\"}}")
                .execute(context);

        assertTrue(message instanceof FinishMessage);
        assertEquals("9", message.getCommandId());
        assertEquals("0", message.getErrorCode());
        // The STEP_ID sent in FINISH is read back through the endpoint database.
        assertEquals("S3", EndpointDatabase.getInstance().getStepId(context));
    }
}
