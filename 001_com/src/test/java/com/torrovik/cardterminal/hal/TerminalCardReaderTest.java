/*
 * Runs the same card scenarios against each supported terminal's reader, driven by the static
 * flags of the TestCard stub. readCards covers, in order, an inserted chip card, a contactless tap
 * and a magnetic swipe. Each scenario sets the flag before enable(), checks the detection query,
 * exchanges a PSE select or reads the tracks, then calls disable(). The phone test does not use
 * the stub flags: it dispatches a mock ISO-DEP tag through Robolectric's NFC shadow and answers
 * the reader's transceive with TestCard's response.
 */
package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.sdk.stubs.devices.TestCard;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.utils.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Job 2: chip, contactless and magnetic stripe cards are seen and read on each terminal; removal is seen. */
@RunWith(RobolectricTestRunner.class)
public class TerminalCardReaderTest {

    /**
     * Expected FCI returned by TestCard for the contact PSE select, in uppercase hex.
     */
    private static final String FCI = "6F1E840E315041592E5359532E4444463031A50CBF0C0961074F05A000000003";

    @Test
    public void t1() throws Exception {
        BaseCardReader reader = TestTerminals.start(TestTerminals.T1).getCardReader();
        readCards(reader, true);

        // a swipe whose tracks can't be read is not reported as a swipe
        String track2 = TestCard.track2;
        // Setting the swipe flag while track 2 is null checks that detection depends on readable
        // tracks and not on the flag alone.
        TestCard.swiped = true;
        TestCard.track2 = null;
        try {
            reader.enable(TestTerminals.context(), true, false, false);
            assertFalse(reader.magneticCardSwiped());
            reader.disable();
        } finally {
            // TestCard fields are static and shared by every test, so the original track 2 is put
            // back even if an assertion fails.
            TestCard.track2 = track2;
        }
    }

    @Test
    public void p2000l() throws Exception {
        readCards(TestTerminals.start(TestTerminals.P2000L).getCardReader(), true);
    }

    @Test
    public void sunmiP2() throws Exception {
        // this reader keeps reporting a found card until it is enabled again
        readCards(TestTerminals.start(TestTerminals.SUNMI_P2).getCardReader(), false);
    }

    @Test
    public void tap2PhoneContactlessOverNfc() throws Exception {
        // Both the shadow adapter and the package manager's NFC feature are switched on, so the
        // phone terminal finds an adapter when the reader is enabled on the activity.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(TestTerminals.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        AbstractTerminal terminal = TestTerminals.start(TestTerminals.PHONE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseCardReader reader = terminal.getCardReader();
        reader.enable(activity, false, false, true);
        assertFalse(reader.ctlsCardTapped());

        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag);
        assertTrue(reader.ctlsCardTapped());
        // The reader's private IsoDep is taken by reflection, because its shadow is where the
        // canned transceive response has to be set.
        IsoDep isoDep = ReflectionHelpers.getField(reader, "isoDep");
        APDUCommand select = new APDUCommand((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, "2PAY.SYS.DDF01".getBytes(), 0);
        ShadowIsoDep card = shadowOf(isoDep);
        // The response is whatever TestCard answers to the exact bytes of this command, so the
        // reader's exchange only needs to parse it.
        card.setTransceiveResponse(TestCard.exchange(select.buildArrayFromCommand(true)));
        assertEquals(0, reader.exchangeAPDU(select));
        assertEquals((byte) 0x90, select.getSwa());
        // The expected data is the contact FCI with one substring replaced, the answer TestCard
        // gives for the contactless name.
        assertEquals(FCI.replace("315041", "325041"), ByteUtils.bytesToHexString(Arrays.copyOf(select.getDataOut(), select.getDataOutLen())).toUpperCase());

        reader.disable();
        assertFalse(reader.ctlsCardTapped());
    }

    /**
     * seesRemoval is false for readers that cannot report a pulled card while enabled; the
     * re-enable check further on still applies to every reader.
     */
    private void readCards(BaseCardReader reader, boolean seesRemoval) throws Exception {
        Context context = TestTerminals.context();

        TestCard.inserted = true;
        reader.enable(context, true, true, true);
        assertTrue(reader.cardInserted());
        selectPse(reader);
        TestCard.inserted = false;
        if (seesRemoval) {
            assertFalse(reader.cardInside());
        }
        reader.disable();
        // After disable, a fresh enable with inserted cleared must report no card, so detection
        // does not carry over between sessions.
        reader.enable(context, true, true, true);
        assertFalse(reader.cardInserted());
        reader.disable();

        TestCard.tapped = true;
        reader.enable(context, false, true, true);
        assertTrue(reader.ctlsCardTapped());
        selectPse(reader);
        reader.disable();
        // The tap flag is cleared after disable, so the swipe scenario that follows sees only the
        // swipe.
        TestCard.tapped = false;

        TestCard.swiped = true;
        reader.enable(context, true, false, false);
        assertTrue(reader.magneticCardSwiped());
        BaseCardReader.MagneticCardInfo info = new BaseCardReader.MagneticCardInfo();
        reader.readMagneticCard(info);
        assertEquals(TestCard.track2, text(info.getTrack2()));
        assertEquals(TestCard.track1, text(info.getTrack1()));
        reader.disable();
    }

    /**
     * Selects 1PAY.SYS.DDF01 and requires a zero return, status word 90 00 and data equal to FCI.
     * Only the first getDataOutLen() bytes of the output buffer are compared.
     */
    private void selectPse(BaseCardReader reader) throws Exception {
        byte[] aid = "1PAY.SYS.DDF01".getBytes();
        APDUCommand select = new APDUCommand((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, aid, 0);
        assertEquals(0, reader.exchangeAPDU(select));
        assertEquals((byte) 0x90, select.getSwa());
        assertEquals((byte) 0x00, select.getSwb());
        assertEquals(FCI, ByteUtils.bytesToHexString(Arrays.copyOf(select.getDataOut(), select.getDataOutLen())).toUpperCase());
    }

    private static String text(byte[] track) {
        // Track buffers are zero-terminated: the text stops at the first zero byte, or at the end
        // of the array if there is none.
        int n = 0;
        while (n < track.length && track[n] != 0) n++;
        return new String(track, 0, n);
    }
}
