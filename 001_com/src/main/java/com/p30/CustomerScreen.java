/*
 * Shows text on the pad's customer display through LcdExApi. Text is split on newlines, each piece
 * is cut to the 26-character width, the rows are centred on a 10-line screen and each line is
 * drawn at column 1 after its UTF-8 bytes are decoded as GBK. The PIN prompt takes a different
 * path: the message is packed behind a length byte and handed to PinpadApi.PPPreGetPwd_Api.
 */
package com.p30;

import com.torrovik.cardterminal.hal.BaseCustomerScreen;
import com.torrovik.utils.logger.Logger;
import com.ex.trans.api.LcdExApi;
import com.ex.trans.api.PinpadApi;
import com.ex.utils.PinpadFace;
import com.sdk.common.Translator;
import com.sdk.common.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CustomerScreen implements BaseCustomerScreen {

    /**
     * Used by getLinesMessage for wrapping and by getLineStart for centring.
     */
    private final int NUMBER_OF_LINES = 10;
    private final int LINE_WIDTH = 26;

    private static final String TAG = CustomerScreen.class.getCanonicalName();

    @Override
    public byte getNumberOfLines() {
        return NUMBER_OF_LINES;
    }

    @Override
    public byte getLineWidth() {
        return LINE_WIDTH;
    }

    @Override
    public void clear() {
        LcdExApi.ScrClsEx_Api();
    }

    @Override
    public void displayTextCP1251(String textCP1251UTF8) {
        setDisplayText(textCP1251UTF8);
    }

    @Override
    public void displayTextAtLine(String CP1251UTF8, int line) {
        setDisplayText(CP1251UTF8, line);
    }

    @Override
    public void displayBitmap(CustomerScreenMsg imgId, boolean is16bits, int line) {
    }

    @Override
    public void clearCustomerScreen() {
        LcdExApi.ScrClsEx_Api();
    }

    @Override
    public void displayWelcomeStr() {
        LcdExApi.ScrClsEx_Api();
        setDisplayText(Translator.getInstance().get("PINPAD_HELLO_MESSAGE"));
    }

    @Override
    public void displayWait() {
        setDisplayText(Translator.getInstance().get("PLEASE_WAIT"));
    }

    @Override
    public void displayEnterCard(String displayStr) {
        setDisplayText(Translator.getInstance().get("INSER_OR_TAP_CARD") + "\n" + displayStr);
    }

    @Override
    public void displayEnterPin() {
        setInputPinText(Translator.getInstance().get("ENTER_PIN"));
    }

    @Override
    public void displaySuccess() {
        setDisplayText(Translator.getInstance().get("PINPAD_SUCCESS_MESSAGE"));
    }

    @Override
    public void displayDecline() {
        setDisplayText(Translator.getInstance().get("PINPAD_DECLINE_MESSAGE"));
    }

    private void setDisplayText(String text) {
        Logger.instance().i(TAG,"setDisplayText (" + text + ")");

        List<String> lines = getLinesMessage(text);

        // The screen is cleared on every call, so each message replaces the previous one.
        LcdExApi.ScrClsEx_Api();

        int i = getLineStart(lines.size());

        for (String line: lines) {
            String gbkMessage = "";
            try {
                // The UTF-8 bytes are decoded again as GBK, and the resulting string is what gets
                // drawn; this throws only if the GBK charset is unsupported.
                gbkMessage = new String(line.getBytes(StandardCharsets.UTF_8), "GBK");
            } catch (Exception e) {
                Logger.instance().w(TAG, String.format("Failed convert '%s' to GBK charsetName", line));
                // A failed line is skipped without advancing i, so the lines after it move up one
                // row.
                continue;
            }
            LcdExApi.ScrDispEx_Api(i, 1, gbkMessage, 8);
            i++;
        }
    }

    private void setDisplayText(String text, int line) {
        Logger.instance().i(TAG,"setDisplayText (" + text + ", " + line + ")");
        String gbkMessage = "";

        try {
            gbkMessage = new String(text.getBytes(StandardCharsets.UTF_8), "GBK");
        } catch (Exception e) {
            Logger.instance().w(TAG, String.format("Failed convert '%s' to GBK charsetName", text));
            // On failure nothing is drawn, and this variant never clears the screen.
            return;
        }

        LcdExApi.ScrDispEx_Api(line, 1, gbkMessage, 8);
    }

    /**
     * Unlike setDisplayText, this neither clears the screen nor converts to GBK: each line's UTF-8
     * bytes go into a zero-filled 64-byte buffer at column 0, and all rows are sent in one
     * ScrPinpadFaceEx_Api call.
     */
    public void setDefaultDispalyText(String displayStr) {
        List<PinpadFace> listPinpadFace = new ArrayList<>();
        List<String> lines = getLinesMessage(displayStr);

        int i = getLineStart(lines.size());

        for (String line: lines) {
            PinpadFace pinpadFace = new PinpadFace();
            byte[] send = new byte[64];
            byte[] b = line.getBytes(StandardCharsets.UTF_8);
            // A line whose UTF-8 form is longer than 64 bytes makes arraycopy throw; the unused
            // tail of the buffer stays zero.
            System.arraycopy(b, 0, send, 0, b.length);
            pinpadFace.setScrBuf(send);
            pinpadFace.setCol(0);
            pinpadFace.setAtr(8);
            pinpadFace.setRow(i);
            listPinpadFace.add(pinpadFace);
            i++;
        }

        LcdExApi.ScrPinpadFaceEx_Api(listPinpadFace, listPinpadFace.size());
    }

    private void setInputPinText(String msg) {
        LcdExApi.ScrClsEx_Api();

        byte[] message = msg.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(new byte[] {});

            byteArrayOutputStream.write(new byte[] {});

            byteArrayOutputStream.write(new byte[] {});

            // The length byte is the message length plus 3, e.g. a 9-byte message gives 12; above
            // 252 bytes the byte wraps, since 253 + 3 = 256 becomes 0.
            byteArrayOutputStream.write(new byte[] {(byte) (message.length + 3)});

            byteArrayOutputStream.write(new byte[] {});

            byteArrayOutputStream.write(message);

            byteArrayOutputStream.write(new byte[] {});
        } catch (IOException e) {
            Logger.instance().w(TAG, "Failed create input pin text message, exception:" + e.getLocalizedMessage());
        }

        if (byteArrayOutputStream.size() > 0) {
            // Sent with the two fixed bytes 00 04 and the packed buffer; CryptoDevice calls
            // displayEnterPin just before starting the pad's PIN read.
            PinpadApi.PPPreGetPwd_Api(new byte[] {(byte) 0x00, (byte) 0x04}, 2, byteArrayOutputStream.toByteArray(), byteArrayOutputStream.size());
        }
    }

    private List<String> getLinesMessage(String message) {
        // String.split drops trailing empty pieces, so a final newline adds no blank row, while an
        // empty message still gives one empty line; a null message throws.
        String[] lines = message.split("\n");
        ArrayList<String> arrayLines = new ArrayList<>(0);

        for(String line: lines) {
            // Utils.stringTrimLength cuts each piece to the 26-character width, so one piece can
            // yield several rows.
            String[] subLines = Utils.stringTrimLength(line, getLineWidth());
            for (String subLine: subLines) {
                arrayLines.add(subLine);
            }
        }

        return arrayLines;
    }

    private int getLineStart(int linesCount) {
        // Centres the block: 3 lines give (10 - 3) / 2 = 3, rows 3 to 5; 4 lines also give 3
        // because integer division drops the half; more than 10 lines give a negative start, which
        // is raised to row 0.
        int start = (NUMBER_OF_LINES - linesCount) / 2;
        return start > 0 ? start : 0;
    }
}
