/*
 * Stores JSON flows through ExecFlowDatabase and walks them with getResponseMessage, which takes
 * the result message and the command that produced it and returns the next step. The flows choose
 * their next step by action conditions and pass values between steps in %NAME% variables. setUp
 * starts LoopTerminal's logic and initialises AriaDatabaseService before any test runs its body on
 * the LoopTerminal worker.
 */
package com.sdk.common.utils.database.room.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.commands.CheckBinRangeCommand;
import com.sdk.common.messages.aria.commands.EndTrxCommand;
import com.sdk.common.messages.aria.commands.NoOpCommand;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.NoOpMessage;
import com.sdk.common.services.aria.AriaDatabaseService;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.messages.aria.commands.LoopTerminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** A flow stored in the Room database runs step by step, its actions chosen by their conditions. */
@RunWith(RobolectricTestRunner.class)
public class ExecFlowDatabaseTest {

    /**
     * Step BIN checks a 16-digit PAN against the single range 4000000000000000..4999999999999999;
     * its first action goes to OK when ERR_CODE equals "0" and keeps it in BIN_RESULT, while the
     * second, unconditioned action goes to END_TRX with ERR_CODE stored as ERROR_CODE.
     */
    private static final String FLOW = "{\"CMD_ID\":\"7\",\"FLOW_ID\":\"F1\",\"FLOW_HASH\":\"H1\",\"OFFLINE\":\"1\",\"STEPS\":["
            + "{\"CMD\":\"CHECK_BIN_RANGE\",\"STEP_ID\":\"BIN\",\"DETAILS\":{\"PAN\":\"4761739001010010\","
            + "\"RANGES\":[{\"LENGTH\":\"16\",\"RANGE_LOW\":\"4000000000000000\",\"RANGE_HIGH\":\"4999999999999999\"}]},"
            + "\"ACTIONS\":[{\"GOTO\":\"OK\",\"CONDITION\":{\"TYPE\":\"EQUAL\",\"OPERANDS\":[{\"TYPE\":\"ERR_CODE\"},{\"TYPE\":\"VALUE\",\"VALUE\":\"0\"}]},"
            + "\"SET_VARS\":[{\"VAR\":\"BIN_RESULT\",\"VALUE\":\"%ERR_CODE%\"}]},"
            + "{\"GOTO\":\"END_TRX\",\"SET_VARS\":[{\"VAR\":\"ERROR_CODE\",\"VALUE\":\"%ERR_CODE%\"}]}]},"
            + "{\"CMD\":\"NO_OP\",\"STEP_ID\":\"OK\",\"DETAILS\":{\"CMD_ID\":\"%BIN_RESULT%-8\"},\"ACTIONS\":[{\"GOTO\":\"END_TRX\"}]}]}";

    /**
     * Two NO_OP steps that each set ERROR_CODE, first to 111 and then to 222, so END_TRX can show
     * which of the two values it keeps.
     */
    private static final String TWO_ERRORS = "{\"CMD_ID\":\"7\",\"FLOW_ID\":\"F2\",\"FLOW_HASH\":\"H2\",\"OFFLINE\":\"1\",\"STEPS\":["
            + "{\"CMD\":\"NO_OP\",\"STEP_ID\":\"A\",\"DETAILS\":{\"CMD_ID\":\"8\"},"
            + "\"ACTIONS\":[{\"GOTO\":\"B\",\"SET_VARS\":[{\"VAR\":\"ERROR_CODE\",\"VALUE\":\"111\"}]}]},"
            + "{\"CMD\":\"NO_OP\",\"STEP_ID\":\"B\",\"DETAILS\":{\"CMD_ID\":\"9\"},"
            + "\"ACTIONS\":[{\"GOTO\":\"END_TRX\",\"SET_VARS\":[{\"VAR\":\"ERROR_CODE\",\"VALUE\":\"222\"}]}]}]}";

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        LoopTerminal.startLogic();
        AriaDatabaseService.getInstance().init(context);
    }

    @Test
    public void flowStoredInRoomRunsByConditions() throws Exception {
        LoopTerminal.onWorker(() -> {
            runFlow();
            return null;
        });
    }

    @Test
    public void endTrxTakesTheNewestErrorCode() throws Exception {
        LoopTerminal.onWorker(() -> {
            ExecFlowDatabase db = ExecFlowDatabase.getInstance();
            db.saveExecFlow(parse(TWO_ERRORS));
            // With no result message and no previous command, getResponseMessage returns the
            // flow's first step.
            Command a = db.getResponseMessage(context, null, null, false).getCommandsList().get(0);
            Command b = db.getResponseMessage(context, new NoOpMessage(), a, false).getCommandsList().get(0);
            // After B has set ERROR_CODE to 222 over A's 111, the END_TRX step must carry 222.
            EndTrxCommand end = (EndTrxCommand) db.getResponseMessage(context, new NoOpMessage(), b, false).getCommandsList().get(0);
            assertEquals("222", end.getDetails().getErrCode());
            return null;
        });
    }

    /**
     * Command entries in the JSON go through CustomCommandDeserializer, which the later instanceof
     * checks on the steps rely on.
     */
    private static ExecFlowCommandDetails parse(String json) {
        return new GsonBuilder()
                .registerTypeAdapter(Command.class, new CustomCommandDeserializer())
                .create().fromJson(json, ExecFlowCommandDetails.class);
    }

    private void runFlow() {
        ExecFlowDatabase db = ExecFlowDatabase.getInstance();
        db.saveExecFlow(parse(FLOW));

        // First run: the PAN is in range, so the flow goes to OK with the result in a variable.
        Command bin = db.getResponseMessage(context, null, null, false).getCommandsList().get(0);
        // Runs the range check itself: 4761739001010010 has 16 digits and lies inside the range,
        // so the error code is "0".
        Message binResult = bin.execute(context);
        assertEquals("0", binResult.getErrorCode());
        // ERR_CODE "0" equals the VALUE "0" of the first condition, so the flow goes to OK and
        // BIN_RESULT becomes "0".
        Command ok = db.getResponseMessage(context, binResult, bin, false).getCommandsList().get(0);
        assertTrue(ok instanceof NoOpCommand);
        // "%BIN_RESULT%-8" with BIN_RESULT set to "0" gives "0-8".
        assertEquals("0-8", ok.getDetails().getCommandId());
        Command end = db.getResponseMessage(context, ok.execute(context), ok, false).getCommandsList().get(0);
        assertTrue(end instanceof EndTrxCommand);

        // END_TRX dropped the cached flow: the next run reads it back from the database.
        assertEquals("F1", db.getInitExecFlows().get(0).getFlowId());
        // Calling again with nulls starts the flow anew at its first step, the range check.
        ResponseMessage restart = db.getResponseMessage(context, null, null, false);
        Command again = restart.getCommandsList().get(0);
        assertTrue(again instanceof CheckBinRangeCommand);
        Message refused = new com.sdk.common.messages.terminal.CheckBinRangeMessage();
        // A result of "12001" fails the EQUAL "0" condition, so only the unconditioned action
        // applies and END_TRX gets ERROR_CODE from ERR_CODE.
        refused.setErrorCode("12001");
        EndTrxCommand failed = (EndTrxCommand) db.getResponseMessage(context, refused, again, false).getCommandsList().get(0);
        assertEquals("12001", failed.getDetails().getErrCode());
    }
}
