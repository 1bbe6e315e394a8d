/*
 * Checks the text messageToJson builds for an IdleMessage: alphabetically sorted keys, MAC written
 * as sixteen zeros, and fields never set left out.
 */
package com.sdk.common.messages.terminal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageJsonTest {

    /** The command server's MAC is computed over this text: sorted keys, MAC zeroed, nulls left out. */
    @Test
    public void messageJsonIsSortedWithZeroMac() {
        IdleMessage idle = new IdleMessage();
        idle.setCommandId("IDLE");
        idle.setErrorCode("0");
        idle.setMAC("ABCDEF0123456789");
        idle.setTerminalSN("T100");
        idle.setAmount("1250");
        idle.setOperation("SALE");

        // Field names map to the keys CMD_ID, ECR_AMT, ECR_OP, ERR_CODE, MAC and SN, which appear
        // in alphabetical order.
        assertEquals("{\"CMD_ID\":\"IDLE\",\"ECR_AMT\":\"1250\",\"ECR_OP\":\"SALE\",\"ERR_CODE\":\"0\","
                + "\"MAC\":\"0000000000000000\",\"SN\":\"T100\"}", idle.messageToJson());
        // Zeroing the MAC happens only in the text; the object keeps its own MAC.
        assertEquals("ABCDEF0123456789", idle.getMAC());
    }
}
