/*
 * Checks that LED and buzzer calls on each terminal reach that device's stub, recorded as strings
 * in Signals.calls, and that serial ports echo data through a loopback. The LED is switched on
 * first, then the buzzer beeps for success and then for error. Each case expects exactly those
 * three entries, in that order.
 */
package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sdk.stubs.devices.Signals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Jobs 5 and 6: LED and buzzer calls reach each terminal's device; serial ports carry data. */
@RunWith(RobolectricTestRunner.class)
public class TerminalSignalsAndSerialTest {

    @Test
    public void ledAndBuzzerReachTheirDevices() throws Exception {
        // Each row holds the device, then the expected strings for the green contactless LED, the
        // success beep and the error beep.
        Object[][] cases = {
                {TestTerminals.T1, "T1 led 4 true", "T1 beep 0 300", "T1 beep 0 1000"},
                {TestTerminals.P2000L, "P2000L led 16 true", "P2000L beep 150", "P2000L beep 560"},
                {TestTerminals.SUNMI_P2, "P2 led 4 0", "P2 beep 300", "P2 beep 1000"},
        };
        for (Object[] c : cases) {
            AbstractTerminal terminal = TestTerminals.start((String[]) c[0]);
            // Calls made during start() are cleared, so only the three calls below are compared.
            Signals.calls.clear();
            terminal.getLED().controlLED(BaseLED.LED_TYPE.LED_CTLS_1, BaseLED.LED_COLOR.LED_GREEN);
            terminal.getBuzzer().beepSuccess();
            terminal.getBuzzer().beepError();
            assertEquals(Arrays.asList(c[1], c[2], c[3]), Signals.calls);
        }
    }

    @Test
    public void serialWriteReadThroughLoopback() throws Exception {
        for (String[] device : new String[][]{TestTerminals.T1, TestTerminals.P2000L}) {
            BaseSerial serial = TestTerminals.start(device).getSerial();
            serial.open(BaseSerial.BaudRate.BAUD_RATE_115200, BaseSerial.DataBits.DATA_BITS_8, BaseSerial.Parity.NO,
                    BaseSerial.StopBits.STOP_BITS_1, BaseSerial.Port.USB);
            // Written bytes must come back unchanged; read waits up to 2000 for exactly
            // data.length bytes.
            byte[] data = {0x02, 0x45, 0x10, 0x03};
            serial.write(data);
            assertArrayEquals(data, serial.read(2000, data.length));
            serial.close();
        }
    }
}
