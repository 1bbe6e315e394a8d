/*
 * Robolectric tests of PinPadP30 with a FakeP30 plugged into the USB bus before each test. Each
 * test opens the pad through its callback and then drives its customer screen, crypto device or
 * card reader. Results are checked against FakeP30 fields the test sets and against values
 * recomputed here with JDK ciphers. The key chain is: KLK is loaded in the clear, the master keys
 * MMAC and MPIN are encrypted under KLK, and the working keys are encrypted under MMAC or MPIN.
 * The helpers at the end compute the expected triple-DES, X9.19 MAC and PIN block values.
 */
package com.p30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.common.APDUCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.pinpad.FakeP30;
import stubs.pinpad.ShadowP30UsbConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowP30UsbConnection.class)
public class PinPadP30Test {

    /**
     * Double-length 16-byte keys written as hex. tdes widens each one to K1K2K1 before use.
     */
    private static final byte[] KLK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] MMAC = hex("1F2E3D4C5B6A79880F1E2D3C4B5A6978");
    private static final byte[] MPIN = hex("A1B2C3D4E5F60718293A4B5C6D7E8F90");
    private static final byte[] WORK = hex("13579BDF02468ACE2468ACE013579BDF");
    private static final byte[] DK = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");

    private Context context;
    private FakeP30 p30;
    private PinPadP30 pinPad;

    @Before
    public void plugIn() {
        context = RuntimeEnvironment.getApplication();
        p30 = FakeP30.plugIn(context);
        // Every test here passes null for the first two constructor arguments.
        pinPad = new PinPadP30(null, null, context);
    }

    private void open() throws Exception {
        // A one-element array lets the lambda record the result. The assert right after it needs
        // open to have called back before returning.
        boolean[] opened = new boolean[1];
        pinPad.open(success -> opened[0] = success);
        assertTrue(opened[0]);
    }

    @Test
    public void findsThePinpadAndReadsItsSerialNumberAndVersion() throws Exception {
        open();
        assertTrue(pinPad.isConnected());
        assertEquals("P30-0000001", pinPad.getExternalPinpadSerialNumber());
        assertEquals("V1.0.7", pinPad.getExternalPinpadVersion());
    }

    @Test
    public void customerScreenTextReachesThePadDisplay() throws Exception {
        open();
        pinPad.getCustomerScreen().displayTextAtLine("Сумма 12,50", 3);
        assertEquals("Сумма 12,50", p30.screen.get(3));
    }

    @Test
    public void withoutThePinpadOnTheBusOpenFailsAndItIsNotConnected() throws Exception {
        // Every device is removed, so PinPadP30 finds nothing to connect to.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Shadows.shadowOf(usbManager).removeUsbDevice(device);
        }
        // The flag starts true, so the assert proves that the callback ran and reported false.
        boolean[] opened = {true};
        pinPad.open(success -> opened[0] = success);
        assertFalse(opened[0]);
        assertFalse(pinPad.isConnected());
    }

    @Test
    public void loadsKeysAndComputesDesAndMacWithThem() throws Exception {
        open();
        BaseCryptoDevice crypto = pinPad.getCryptoDevice();
        // Order matters. KLK must be in place before the master key encrypted under it, and MMAC
        // before SMAC and DK, which are encrypted under MMAC.
        crypto.saveKLK(KLK);
        crypto.saveMMAC(tdes(KLK, MMAC, Cipher.ENCRYPT_MODE));
        crypto.saveSMAC(tdes(MMAC, WORK, Cipher.ENCRYPT_MODE));
        crypto.saveDK(tdes(MMAC, DK, Cipher.ENCRYPT_MODE));

        // A check value is the first 3 bytes of the key's triple-DES encryption of eight zero
        // bytes. The pad must give this for the clear KLK and for the unwrapped working MAC key.
        assertArrayEquals(Arrays.copyOf(tdes(KLK, new byte[8], Cipher.ENCRYPT_MODE), 3), crypto.getKLKKcv());
        assertArrayEquals(Arrays.copyOf(tdes(WORK, new byte[8], Cipher.ENCRYPT_MODE), 3), crypto.getSMACKcv());
        // 33 bytes, so the last block is partial: x919 zero-pads it to 40 bytes, five DES blocks.
        byte[] data = "0123456789abcdef0123456789ABCDEF!".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(x919(WORK, data), crypto.calcMAC(data));
        byte[] plain = hex("00112233445566778899AABBCCDDEEFF");
        // 16 bytes are two ECB blocks under the clear DK. The pad must have unwrapped DK with MMAC
        // to match.
        assertArrayEquals(tdes(DK, plain, Cipher.ENCRYPT_MODE), crypto.encryptData(plain));
    }

    @Test
    public void pinEnteredOnThePadComesBackAsAnEncipheredIsoPinBlock() throws Exception {
        open();
        BaseCryptoDevice crypto = pinPad.getCryptoDevice();
        crypto.saveKLK(KLK);
        crypto.saveMPIN(tdes(KLK, MPIN, Cipher.ENCRYPT_MODE));
        p30.pin = "4321";
        String pan = "4276550012345678";

        // The working PIN key goes in encrypted under MPIN, as the pad's PIN entry expects.
        crypto.startOnlinePinEntry(pan, tdes(MPIN, WORK, Cipher.ENCRYPT_MODE));
        byte[] block = new byte[8];
        long end = System.currentTimeMillis() + 10000;
        // onlinePinEntered returns 0 once the block is filled. It is polled every 20 ms and given
        // up after 10 s, when the assert below fails.
        while (crypto.onlinePinEntered(block) != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        // ISO format 0 PIN block. The PIN field is 04 4321 padded with F. The PAN field is 0000
        // plus the 12 PAN digits before the check digit, here substring(3, 15) = 655001234567.
        byte[] clear = xor(hex("044321FFFFFFFFFF"), hex("0000" + pan.substring(3, 15)));
        assertArrayEquals(tdes(WORK, clear, Cipher.ENCRYPT_MODE), block);
    }

    @Test
    public void pinStatusIsAnsweredWhileTheCustomerTypes() throws Exception {
        open();
        BaseCryptoDevice crypto = pinPad.getCryptoDevice();
        crypto.saveKLK(KLK);
        crypto.saveMPIN(tdes(KLK, MPIN, Cipher.ENCRYPT_MODE));
        ExecutorService poller = Executors.newSingleThreadExecutor();
        try {
            // the pad answers nothing while this test holds it, so the entry stays in progress
            synchronized (p30) {
                // Started while this thread holds p30, so the pad cannot finish the entry.
                crypto.startOnlinePinEntry("4276550012345678", tdes(MPIN, WORK, Cipher.ENCRYPT_MODE));
                // Gives the entry time to get going before the status is asked for.
                Thread.sleep(300);
                // Asked on another thread, so a call that blocked on the held pad would fail with
                // a timeout from get after 3 s instead of hanging the test.
                Future<Integer> status = poller.submit(() -> crypto.onlinePinEntered(new byte[8]));
                // 5 is the status the test expects while entry is still under way, not 0 for a
                // finished block.
                assertEquals(5, (int) status.get(3, TimeUnit.SECONDS));
            }
        } finally {
            // shutdownNow interrupts the poller if get timed out, so no thread is left behind.
            poller.shutdownNow();
        }
    }

    @Test
    public void contactlessAndContactCardsAnswerAnApdu() throws Exception {
        open();
        BaseCardReader reader = pinPad.getCardReader();
        // The card flag is set before enable. The last enable flag is the one set on this
        // contactless pass, and the third on the contact pass below.
        p30.contactlessCard = true;
        reader.enable(context, false, false, true);
        assertTrue(reader.ctlsCardTapped());
        APDUCommand selectPpse = select("2PAY.SYS.DDF01");
        // exchangeAPDU returns 0 when the exchange itself worked. The card's verdict is in the
        // status bytes swa and swb, so both are checked.
        assertEquals(0, reader.exchangeAPDU(selectPpse));
        assertEquals((byte) 0x90, selectPpse.getSwa());
        // An EMV SELECT answer with data starts with tag 6F, the FCI template.
        assertEquals((byte) 0x6F, selectPpse.getDataOut()[0]);
        // A 130-byte name still fits the one-byte Lc that buildArrayFromCommand writes (0x82). The
        // card answers 6A here, while exchangeAPDU still returns 0.
        APDUCommand longSelect = select("A".repeat(130));
        assertEquals(0, reader.exchangeAPDU(longSelect));
        assertEquals((byte) 0x6A, longSelect.getSwa());
        reader.disable();

        p30.contactlessCard = false;
        p30.contactCard = true;
        reader.enable(context, false, true, false);
        assertTrue(reader.cardInserted());
        APDUCommand selectPse = select("1PAY.SYS.DDF01");
        assertEquals(0, reader.exchangeAPDU(selectPse));
        assertEquals((byte) 0x90, selectPse.getSwa());
        APDUCommand unknown = select("A0000000031010");
        // An AID SELECT that is not answered with 9000 comes back as 6A, still with return code 0.
        assertEquals(0, reader.exchangeAPDU(unknown));
        assertEquals((byte) 0x6A, unknown.getSwa());
    }

    private static APDUCommand select(String name) {
        // SELECT by name: CLA 00, INS A4, P1 04 (by name), P2 00 (first match), Le 0.
        return new APDUCommand((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00,
                name.getBytes(StandardCharsets.US_ASCII), 0);
    }

    // ANSI X9.19 retail MAC: DES-CBC with the left key half, then decrypt with the right half and
    // encrypt with the left half.
    private static byte[] x919(byte[] key, byte[] data) throws Exception {
        // Rounds up to whole 8-byte blocks with zeros, e.g. 33 bytes become 40.
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
        // Zero IV, so the chain starts from the first block alone.
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"), new IvParameterSpec(new byte[8]));
        byte[] chain = cbc.doFinal(padded);
        byte[] last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        // The right key half is bytes 8 to 15. The final decrypt and encrypt make the last step a
        // triple-DES one.
        byte[] mid = des(Arrays.copyOfRange(key, 8, 16), last, Cipher.DECRYPT_MODE);
        return des(Arrays.copyOf(key, 8), mid, Cipher.ENCRYPT_MODE);
    }

    private static byte[] des(byte[] key, byte[] data, int mode) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, "DES"));
        return c.doFinal(data);
    }

    private static byte[] tdes(byte[] key, byte[] data, int mode) throws Exception {
        // Builds a 24-byte K1K2K1 key: copyOf gives K1K2 plus 8 zeros, and the arraycopy puts K1
        // into bytes 16 to 23.
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) r[i] = (byte) (a[i] ^ b[i]);
        return r;
    }

    private static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        // Reads two characters per byte, so a trailing odd character is ignored.
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }
}
