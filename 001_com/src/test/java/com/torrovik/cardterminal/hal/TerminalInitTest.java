/*
 * Starts each supported terminal through TestTerminals and checks which device TerminalFactory
 * reports and which AbstractTerminal subclass it built. It also checks the model, serial number,
 * info text and requested permissions that each one returns. The P2000L is tested twice, once
 * alone with its internal crypto device and once with a fake P30 pad on USB. In the USB case, the
 * pin pad and crypto device come from the P30 classes and customer screen text reaches the pad's
 * display.
 */
package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.ex.trans.api.ExComm;
import com.p30.PinPadP30;
import com.sdk.pos.Device;
import com.sdk.pos.TerminalFactory;
import com.torrovik.cardterminal.hal.p2000l.P2000LTerminal;
import com.torrovik.cardterminal.hal.t1.T1Terminal;
import com.torrovik.cardterminal.hal.tap2phone.Tap2PhoneTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import stubs.pinpad.FakeP30;
import stubs.pinpad.ShadowP30UsbConnection;

/** Job 1: the factory selects each terminal for its device, init calls wasInit and it answers. */
@RunWith(RobolectricTestRunner.class)
public class TerminalInitTest {

    @Test
    public void t1() throws Exception {
        AbstractTerminal terminal = TestTerminals.start(TestTerminals.T1);
        assertEquals(Device.T1, TerminalFactory.getInstance().getDevice());
        assertTrue(terminal instanceof T1Terminal);
        assertEquals("T1_2", terminal.getModel());
        assertEquals("T1STANDIN0001", terminal.getSN());
        assertTrue(terminal.getInfo().startsWith("Kernel version  : stand-in kernel"));
        // T1 asks for the NFC permission.
        assertTrue(Arrays.asList(terminal.getPermissions()).contains(Manifest.permission.NFC));
    }

    @Test
    public void p2000l() throws Exception {
        AbstractTerminal terminal = TestTerminals.start(TestTerminals.P2000L);
        assertEquals(Device.P2000L, TerminalFactory.getInstance().getDevice());
        assertTrue(terminal instanceof P2000LTerminal);
        assertEquals("P2000L", terminal.getModel());
        assertEquals("P2000LSTANDIN1", terminal.getSN());
        assertTrue(terminal.getInfo().contains("Tamper status   : no tamper"));
        // P2000L asks for the EMV core permission string of its SDK.
        assertTrue(Arrays.asList(terminal.getPermissions()).contains("com.pos.permission.EMVCORE"));
        // without a P30 on USB the internal crypto device, not null, is used
        assertTrue(terminal.getCryptoDevice() instanceof com.torrovik.cardterminal.hal.p2000l.CryptoDevice);
    }

    @Test
    @Config(shadows = ShadowP30UsbConnection.class)
    public void p2000lWithP30OnUsb() throws Exception {
        // The fake pad is plugged in before start(), so init can find it on USB.
        FakeP30 p30 = FakeP30.plugIn(TestTerminals.context());
        // a fresh start: no serial link to the pad is registered yet
        ExComm.setRs232Oper(null);
        AbstractTerminal terminal = TestTerminals.start(TestTerminals.P2000L);
        assertTrue(terminal instanceof P2000LTerminal);
        assertTrue(terminal.getPinPad() instanceof PinPadP30);
        assertTrue(terminal.getCryptoDevice() instanceof com.p30.CryptoDevice);
        assertEquals("P30-0000001", terminal.getPinPad().getExternalPinpadSerialNumber());
        // job 5: the customer screen is the pinpad's display
        terminal.getCustomerScreen().displayTextAtLine("12,50", 2);
        assertEquals("12,50", p30.screen.get(2));
    }

    @Test
    public void sunmiP2() throws Exception {
        AbstractTerminal terminal = TestTerminals.start(TestTerminals.SUNMI_P2);
        assertEquals(Device.SUNMI_P2, TerminalFactory.getInstance().getDevice());
        assertTrue(terminal instanceof SUNMI_P2Terminal);
        assertEquals("P2", terminal.getModel());
        assertEquals("P2STANDIN0001", terminal.getSN());
        assertTrue(terminal.getInfo().startsWith("Boot version    : "));
        // SUNMI P2 requests no permissions at all.
        assertEquals(0, terminal.getPermissions().length);
    }

    @Test
    public void tap2Phone() throws Exception {
        AbstractTerminal terminal = TestTerminals.start(TestTerminals.PHONE);
        assertEquals(Device.TAP2PHONE, TerminalFactory.getInstance().getDevice());
        assertTrue(terminal instanceof Tap2PhoneTerminal);
        assertEquals("SOFTPOS", terminal.getModel());
        // The phone terminal's info is an empty string, not null.
        assertEquals("", terminal.getInfo());
        assertTrue(Arrays.asList(terminal.getPermissions()).contains(Manifest.permission.CAMERA));
        assertTrue(terminal.getCryptoDevice() instanceof BaseTap2PhoneCryptoDevice);
    }
}
