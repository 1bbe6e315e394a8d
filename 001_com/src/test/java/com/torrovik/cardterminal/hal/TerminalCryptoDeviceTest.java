/*
 * Checks each terminal's crypto device against values computed here with JCE and Bouncy Castle.
 * keysMacAndData loads the key hierarchy, compares KCVs, the retail MAC and data encryption.
 * pinBlockAndFormat then checks a format 0 PIN block for the PIN the SoftPed stub types, and
 * checks that format() leaves no MAC key. The phone test instead clicks PIN digits on views that
 * it registers as the pad's buttons.
 */
package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.utils.ByteUtils;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Job 4: keys loaded through the key hierarchy give the expected KCVs, data is encrypted and
 * decrypted, the MAC and the PIN block equal independently computed values, format clears keys.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalCryptoDeviceTest {

    /**
     * Fixed 16-byte double-length test keys; each one is passed through tdes(), which widens it to
     * three DES keys.
     */
    private static final byte[] KLK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] MMAC = hex("1111111111111111222222222222222A");
    private static final byte[] MPIN = hex("3333333333333333444444444444444C");
    private static final byte[] SMAC = hex("5555555555555555666666666666666E");
    private static final byte[] DK = hex("7777777777777777888888888888888F");
    private static final byte[] SPIN = hex("9999999999999999AAAAAAAAAAAAAAA1");
    /**
     * Test PAN: its format 0 field is the 12 digits before the check digit, 173900101001, padded
     * on the left with four zeros.
     */
    private static final String PAN = "4761739001010010";

    @Test
    public void t1() throws Exception {
        keysMacAndData(TestTerminals.start(TestTerminals.T1).getCryptoDevice());
        pinBlockAndFormat(AbstractTerminal.getInstance().getCryptoDevice());
    }

    @Test
    public void p2000l() throws Exception {
        keysMacAndData(TestTerminals.start(TestTerminals.P2000L).getCryptoDevice());
        pinBlockAndFormat(AbstractTerminal.getInstance().getCryptoDevice());
    }

    @Test
    public void sunmiP2() throws Exception {
        keysMacAndData(TestTerminals.start(TestTerminals.SUNMI_P2).getCryptoDevice());
        pinBlockAndFormat(AbstractTerminal.getInstance().getCryptoDevice());
    }

    @Test
    public void tap2PhoneOnTheAndroidKeystore() throws Exception {
        BaseCryptoDevice device = TestTerminals.start(TestTerminals.PHONE).getCryptoDevice();
        keysMacAndData(device);

        // customers one after another type their PINs on the screen's keys: ISO 9564 format 0
        HashMap<String, View> keys = new HashMap<>();
        for (String key : "0 1 2 3 4 5 6 7 8 9 enter cancel back".split(" ")) {
            keys.put(key, new View(TestTerminals.context()));
        }
        device.setPinPadUIButtons(keys);
        for (String pin : new String[]{"2580", "4862", "90210", "0071", "123456789012"}) {
            // The session PIN key is handed to the device encrypted under the master PIN key, as
            // the hierarchy in keysMacAndData requires.
            device.startOnlinePinEntry(PAN, tdes(MPIN, SPIN, true));
            for (char digit : pin.toCharArray()) {
                keys.get(String.valueOf(digit)).performClick();
            }
            keys.get("enter").performClick();
            byte[] pinBlock = new byte[8];
            assertEquals(0, device.onlinePinEntered(pinBlock));
            // Format 0 clear block: "0", the PIN length as one hex digit, the digits, then F
            // padding up to 16 nibbles. For "2580", length 4 gives "042580" plus ten Fs. For
            // "123456789012", length 12 gives "0C", the 12 digits and "FF".
            byte[] clear = hex("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFF".substring(pin.length() - 4));
            byte[] pan = hex("0000173900101001");
            // XOR with the PAN field turns the clear PIN field into the ISO 9564 format 0 block
            // before it is encrypted under the SPIN.
            for (int i = 0; i < 8; i++) clear[i] ^= pan[i];
            assertArrayEquals(pin, tdes(SPIN, clear, true), pinBlock);
        }
    }

    private void keysMacAndData(BaseCryptoDevice device) throws Exception {
        // The hierarchy order matters: KLK is loaded in clear, MMAC and MPIN arrive encrypted
        // under KLK, and SMAC and DK arrive encrypted under MMAC. Each save can only decrypt its
        // key once its parent is loaded.
        device.saveKLK(KLK);
        device.saveMMAC(tdes(KLK, MMAC, true));
        device.saveMPIN(tdes(KLK, MPIN, true));
        device.saveSMAC(tdes(MMAC, SMAC, true));
        device.saveDK(tdes(MMAC, DK, true));
        // Phone devices report KCVs through their own getters, so the branch picks the API that
        // the device type has.
        if (device instanceof BaseTap2PhoneCryptoDevice) {
            BaseTap2PhoneCryptoDevice phone = (BaseTap2PhoneCryptoDevice) device;
            assertEquals(kcv(KLK), phone.getHexKCVForKLK().toUpperCase());
            assertEquals(kcv(MMAC), phone.getHexKCVForMMAC().toUpperCase());
            assertEquals(kcv(MPIN), phone.getHexKCVForMPIN().toUpperCase());
            assertEquals(kcv(SMAC), phone.getHexKCVForSMAC().toUpperCase());
        } else {
            assertEquals(kcv(KLK), device.getKLKKcvStr().toUpperCase());
            assertEquals(kcv(MMAC), device.getMMACKcvStr().toUpperCase());
            assertEquals(kcv(MPIN), device.getMPINKcvStr().toUpperCase());
            assertEquals(kcv(SMAC), device.getSMACKcvStr().toUpperCase());
        }

        byte[] message = "{\"CMD_ID\":\"1\",\"MAC\":\"0000000000000000\"}".getBytes();
        // The expected MAC is the ISO 9797-1 algorithm 3 retail MAC with DES under the 16-byte
        // SMAC, computed by Bouncy Castle on the same message.
        ISO9797Alg3Mac x919 = new ISO9797Alg3Mac(new DESEngine());
        x919.init(new KeyParameter(SMAC));
        x919.update(message, 0, message.length);
        byte[] expectedMac = new byte[8];
        x919.doFinal(expectedMac, 0);
        assertArrayEquals(expectedMac, device.calcMAC(message));

        byte[] data = hex("00112233445566778899AABBCCDDEEFF");
        byte[] encrypted = device.encryptData(data);
        // Only the first 16 bytes of the device output are compared with TDES ECB under DK; the
        // decrypt check then takes the whole output back to the data.
        assertArrayEquals(tdes(DK, data, true), Arrays.copyOf(encrypted, data.length));
        assertArrayEquals(data, device.decryptData(encrypted));
    }

    private void pinBlockAndFormat(BaseCryptoDevice device) throws Exception {

        // the customer types 1234 on the PIN pad: ISO 9564 format 0 under the SPIN
        assertEquals(0, device.startOnlinePinEntry(PAN, tdes(MPIN, SPIN, true)));
        byte[] pinBlock = new byte[8];
        assertEquals(0, device.onlinePinEntered(pinBlock));
        byte[] clear = hex("041234FFFFFFFFFF");
        byte[] pan = hex("0000173900101001");
        for (int i = 0; i < 8; i++) clear[i] ^= pan[i];
        assertArrayEquals(tdes(SPIN, clear, true), pinBlock);

        // After format() the MAC key must be gone, so calcMAC has to throw CryptoDeviceException,
        // not return a value.
        assertTrue(device.format());
        try {
            device.calcMAC(new byte[8]);
            fail("MAC computed after format");
        } catch (CryptoDeviceException expected) {
        }
    }

    private static byte[] tdes(byte[] key, byte[] data, boolean encrypt) throws Exception {
        // Two-key TDES: the 16 bytes are copied into 24 and the first 8 bytes are repeated at the
        // end, giving K1 K2 K1 for DESede. The data must be a multiple of 8 bytes because no
        // padding is used.
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return cipher.doFinal(data);
    }

    private static String kcv(byte[] key) throws Exception {
        // KCV is the first 3 bytes of the key's encryption of 8 zero bytes, as 6 uppercase hex
        // characters.
        return ByteUtils.bytesToHexString(Arrays.copyOf(tdes(key, new byte[8], true), 3)).toUpperCase();
    }

    private static byte[] hex(String s) {
        return ByteUtils.hexStringToByteArray(s);
    }
}
