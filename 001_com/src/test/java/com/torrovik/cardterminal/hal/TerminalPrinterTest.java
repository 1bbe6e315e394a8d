/*
 * Prints receipts on each terminal and inspects the Paper stub's text to see what reached the
 * paper. The receipt uses the line prefixes '!' (bold), '#' (large) and '&', which must be
 * consumed and must not appear as text. Every test opens the printer before printing, and several
 * check that printInProgress() is false once print() returns. The T1 tests also check the rendered
 * bitmap's height, a receipt of 130 lines, and that a base64 PNG line marked with '$' is placed in
 * receipt order.
 */
package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import com.sdk.stubs.devices.Paper;
import com.topwise.cloudpos.aidl.printer.PrintTemplate;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: a receipt with the printer marks (bold '!', large '#', '&') reaches each printer's paper. */
@RunWith(RobolectricTestRunner.class)
public class TerminalPrinterTest {

    /**
     * Lines are separated by CRLF; the first character of three lines is a printer mark, not
     * content.
     */
    private static final String RECEIPT = "!SHOP 1\r\nCard 476173******0010\r\n&APPROVED\r\n#TOTAL 12,50";

    @Test
    public void t1() throws Exception {
        // the last line is printed too (it was dropped when the flush waited for the line before it)
        printReceipt(TestTerminals.start(TestTerminals.T1));
    }

    @Test
    public void p2000l() throws Exception {
        printReceipt(TestTerminals.start(TestTerminals.P2000L));
    }

    @Test
    public void sunmiP2() throws Exception {
        printReceipt(TestTerminals.start(TestTerminals.SUNMI_P2));
    }

    @Test
    public void lineOfOnlyAPrefixMarkPrintsOnT1AndSunmiP2() throws Exception {
        for (String[] device : new String[][]{TestTerminals.T1, TestTerminals.SUNMI_P2}) {
            BaseCheckPrinter printer = TestTerminals.start(device).getPrinter();
            printer.open();
            // The second and third lines hold only a mark and no text; printing must still reach
            // the plain line after them.
            printer.print(TestTerminals.context(), "!SHOP 1\r\n!\r\n#\r\nTOTAL 12,50");
            assertTrue(device[1], Paper.text().contains("TOTAL 12,50"));
            assertFalse(device[1], printer.printInProgress());
        }
    }

    @Test
    public void t1KeepsEachLinesSizeAndPrintsPastOneBatch() throws Exception {
        BaseCheckPrinter printer = TestTerminals.start(TestTerminals.T1).getPrinter();
        printer.open();
        printer.print(TestTerminals.context(), "#TOTAL 12,50\r\nCard 476173******0010");
        // a 47-point bold row and an 18-point row, each with 2 points of spacing
        assertEquals(1 + 49 + 20, PrintTemplate.getInstance().getPrintBitmap().getHeight());

        StringBuilder receipt = new StringBuilder("line 1");
        for (int i = 2; i <= 130; i++) receipt.append("\r\nline ").append(i);
        printer.print(TestTerminals.context(), receipt.toString());
        assertTrue(Paper.text().contains("line 130"));
    }

    @Test
    public void t1PrintsLongLinesAndImagesInReceiptOrder() throws Exception {
        BaseCheckPrinter printer = TestTerminals.start(TestTerminals.T1).getPrinter();
        printer.open();
        Bitmap logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        String wide = "Terminal 0001 Merchant 123456789 Street 1";
        Paper.clear();
        // A line starting with '$' carries a base64 PNG, and Paper shows it as "[image]".
        printer.print(TestTerminals.context(), "SHOP 1\r\n$" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
                + "\r\n" + wide + "\r\nTOTAL 12,50");
        String paper = Paper.text();
        // the image between the shop and the total, and the wide line on its own row
        assertTrue(paper, paper.indexOf("SHOP 1") < paper.indexOf("[image]") && paper.indexOf("[image]") < paper.indexOf(wide));
        assertTrue(paper, paper.contains(wide + "\nTOTAL 12,50"));
    }

    private void printReceipt(AbstractTerminal terminal) throws Exception {
        BaseCheckPrinter printer = terminal.getPrinter();
        printer.open();
        printer.print(TestTerminals.context(), RECEIPT);
        String paper = Paper.text();
        for (String line : new String[]{"SHOP 1", "Card 476173******0010", "APPROVED", "TOTAL 12,50"}) {
            assertTrue(line + " in\n" + paper, paper.contains(line));
        }
        // Marks must be stripped: none of the marked lines may appear with its mark still in
        // front.
        assertFalse(paper.contains("!SHOP") || paper.contains("#TOTAL") || paper.contains("&APPROVED"));
        assertFalse(printer.printInProgress());
    }
}
