/*
 * Runs READ_CARD against a freshly started terminal, putting the test card either through the
 * swipe reader or into the chip reader. It then checks that card's data in the ReadCardMessage.
 */
package com.sdk.common.messages.aria.commands;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sdk.common.messages.terminal.ReadCardMessage;
import com.sdk.stubs.devices.TestCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** READ_CARD through the EMV kernel stand-in: the card in the terminal's reader comes back in the message. */
@RunWith(RobolectricTestRunner.class)
public class ReadCardKernelTest {

    /**
     * Both MAGSTRIPE and ICC are enabled, so the card reaches the command whichever way the test
     * presents it.
     */
    private static final String READ = "{\"CMD\":\"READ_CARD\",\"DETAILS\":{\"CMD_ID\":\"3\",\"MAGSTRIPE\":\"1\",\"ICC\":\"1\",\"OP_TIMEOUT\":\"5\"}}";

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = LoopTerminal.start();
    }

    @Test
    public void swipedCardComesBackInMessage() {
        TestCard.swiped = true;

        ReadCardMessage message = (ReadCardMessage) LoopTerminal.command(READ).execute(context);

        assertEquals("0", message.getErrorCode());
        assertEquals("3", message.getCommandId());
        // A swipe reports entry mode "90", while the chip test expects "05".
        assertEquals("90", message.getEntryMode());
        assertEquals("4761739001010010", message.getPan());
        // The mask keeps the first six and the last four digits of the 16-digit PAN and puts * in
        // place of the six between.
        assertEquals("476173******0010", message.getPanMasked());
        assertEquals("3012", message.getExpDate());
        assertEquals("TEST/CARD", message.getCardHolderName());
    }

    @Test
    public void insertedChipGivesItsApplication() {
        // The card is only inserted, not swiped.
        TestCard.inserted = true;

        ReadCardMessage message = (ReadCardMessage) LoopTerminal.command(READ).execute(context);

        assertEquals("0", message.getErrorCode());
        assertEquals("05", message.getEntryMode());
        assertEquals("A000000003", message.getAID());
    }
}
