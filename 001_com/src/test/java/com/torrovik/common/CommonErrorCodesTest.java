/*
 * Sends END_TRX commands with different ERR_CODE values and records the levels passed to showForm,
 * to see how the end of a transaction treats success, cancel and error. The test then reads each
 * outcome from that logic's getECRResult().
 */
package com.torrovik.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sdk.common.cashbox.EcrTestLogic;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.commands.EndTrxCommand;
import com.sdk.common.ui.FormResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The server's END_TRX error codes are compared with CommonErrors.code(): "0" is success and
 * "2000" a cancel, which needs MODULE_COMMON to be 0.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonErrorCodesTest {

    /**
     * Records each form level in order and returns null instead of a user's choice.
     */
    static class ScreenLogic extends EcrTestLogic {
        final List<Integer> forms = new ArrayList<>();

        @Override
        public FormResult showForm(int level, List<Option> options, long timeOut) {
            forms.add(level);
            return null;
        }
    }

    private static ScreenLogic endTrx(String errCode) {
        ScreenLogic logic = new ScreenLogic();
        // The JSON is built by concatenation, so errCode must not contain quotes.
        EndTrxCommand command = new Gson().fromJson(
                "{\"CMD\":\"END_TRX\",\"DETAILS\":{\"ERR_CODE\":\"" + errCode + "\"}}", EndTrxCommand.class);
        command.execute(RuntimeEnvironment.getApplication());
        return logic;
    }

    @Test
    public void endOfTransactionTellsSuccessCancelAndErrorApart() {
        ScreenLogic ok = endTrx("0");
        // Success shows exactly form 115 and reports success.
        assertEquals(Collections.singletonList(115), ok.forms);
        assertTrue(ok.getECRResult().isSuccess());

        ScreenLogic cancelled = endTrx("2000");
        // A cancel shows no form and reports failure with code "2000".
        assertEquals(Collections.emptyList(), cancelled.forms);
        assertFalse(cancelled.getECRResult().isSuccess());
        assertEquals("2000", cancelled.getECRResult().getAriaErrCode());

        ScreenLogic failed = endTrx("2002");
        // Any other code, here "2002", shows form 106 instead.
        assertEquals(Arrays.asList(106), failed.forms);
    }
}
