/*
 * Formats an APDUCommand as a multi-line log block: either the outgoing command (CLA, INS, P1, P2
 * and input data) or the response (SW1, SW2 and output data), as set by the constructor flag.
 * format builds matching header and footer lines tagged with a command name from getClaInsType. It
 * pads each hex byte under its column title with getSpace and renders payloads through
 * getDataBlock, which pairs hex rows with an ASCII view from getTextData. Formatting a response
 * also shortens the command's output buffer, so the order of calls relative to other readers of
 * getDataOut matters.
 */
package com.torrovik.common;

import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.LogFormatter;
import com.google.common.base.Joiner;

import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of log APDU command formatter
 */
public class ApduLogFormatter implements LogFormatter<APDUCommand> {
    /**
     * Set at construction: true renders the command side and false renders the response side.
     */
    private boolean isRequest;
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public ApduLogFormatter(boolean isRequest) {
        this.isRequest = isRequest;
    }

    @Override
    public String format(APDUCommand apduCommand) {
        StringBuilder builder = new StringBuilder(" \n");
        if (this.isRequest) {
            // The data length is printed in hex and then in decimal, so 20 bytes print as "Data[14
            // (20)]".
            builder.append("[ExchangeAPDU.============== IN ==============]  ")
                    .append(getClaInsType(apduCommand.getCla(), apduCommand.getIns()))
                    .append("\n")
                    .append(" CLA INS P1 P2\n")
                    .append(" ")
                    .append(getSpace("CLA", ByteUtils.byteToHexString(apduCommand.getCla()))).append(" ")
                    .append(getSpace("INS", ByteUtils.byteToHexString(apduCommand.getIns()))).append(" ")
                    .append(getSpace("P1", ByteUtils.byteToHexString(apduCommand.getP1()))).append(" ")
                    .append(getSpace("P2", ByteUtils.byteToHexString(apduCommand.getP2())))
                    .append("\n")
                    .append(" Data[")
                    .append(Integer.toString(apduCommand.getDataIn().length, 16))
                    .append(" (").append(apduCommand.getDataIn().length).append(")")
                    .append("]:")
                    .append("\n")
                    .append(getDataBlock(apduCommand.getDataIn()))
                    .append("\n")
                    .append("[ExchangeAPDU.============== END =============]  ")
                    .append(getClaInsType(apduCommand.getCla(), apduCommand.getIns()))
                    .append("\n");
        } else {
            // Replaces the command's output buffer with its first getDataOutLen bytes, so the dump
            // and the stored data match the reported length; a length larger than the buffer
            // throws ArrayIndexOutOfBoundsException.
            apduCommand.setDataOut(replaceByIndex(apduCommand.getDataOut(), apduCommand.getDataOutLen()));
            builder.append("[ExchangeAPDU.============== OUT =============]  ")
                    .append(getClaInsType(apduCommand.getCla(), apduCommand.getIns()))
                    .append("\n")
                    .append(" SW1 SW2\n")
                    .append(" ")
                    .append(getSpace("SW1", ByteUtils.byteToHexString(apduCommand.getSwa()))).append(" ")
                    .append(getSpace("SW2", ByteUtils.byteToHexString(apduCommand.getSwb())))
                    .append("\n")
                    .append(" Data[").append(Integer.toString(apduCommand.getDataOutLen(), 16)).append(" (")
                    .append(apduCommand.getDataOutLen()).append(")]:")
                    .append("\n")
                    .append(getDataBlock(apduCommand.getDataOut()))
                    .append("\n")
                    .append("[ExchangeAPDU.============== END =============]  ")
                    .append(getClaInsType(apduCommand.getCla(), apduCommand.getIns()))
                    .append("\n");
        }

        return builder.toString();
    }

    /**
     * Retrieve formatted APDU block of data
     *
     * @param data - source bytes set
     * @return - formatted set of data separated by space
     */
    private String getDataBlock(byte[] data) {
        // A null array gives an empty block; an empty array also gives an empty string because the
        // loop never runs.
        if (data == null) return "";
        // CHUNK bytes per row, so 20 bytes give one row of 16 and one row of 4.
        final int CHUNK = 16;

        List<String> result = new ArrayList<>();
        for (int i = 0; i < data.length; i += CHUNK) {
            byte[] subArray = Arrays.copyOfRange(data, i, Math.min(i + CHUNK, data.length));
            List<String> hexStr = new ArrayList<>();
            for (byte b : subArray) {
                hexStr.add(ByteUtils.byteToHexString(b));
            }

            // If each byte prints as two hex digits, a full row takes 47 characters, so padding to
            // 50 keeps the text column aligned on a short last row.
            result.add(String.format(" %-50s %s", Joiner.on(" ").join(hexStr), getTextData(subArray)));
        }

        return Joiner.on("\n").join(result);
    }

    /**
     * Cut the leading part of the data buffer
     *
     * @param data  - source data array
     * @param index - length of the required part of <data> array
     * @return - part array data untill <index> index
     */
    private byte[] replaceByIndex(byte[] data, int index) {
        // Copies data[0..index) one element at a time, so the result length always equals index,
        // and index 0 gives an empty array.
        List<Byte> byteList = new ArrayList<>();
        for (int i=0; i < index; i++) {
            byteList.add(data[i]);
        }

        byte[] resultData = new byte [byteList.size()];
        for (int i=0; i < byteList.size();i++) {
            resultData[i] = byteList.get(i);
        }

        return resultData;
    }

    /**
     * Retrieve string representation of set of bytes
     *
     * @param dataIn - source data array
     * @return - string representation of the source data
     */
    private String getTextData(byte[] dataIn) {
        String result;
        try {
            // A new decoder is made on each call because CharsetDecoder instances hold state.
            CharsetDecoder decoder = StandardCharsets.US_ASCII.newDecoder();
            // Bytes above 0x7F are malformed in US-ASCII and become ".", so 0x41 0xC3 decodes to
            // "A.".
            decoder.onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                    .replaceWith(".");

            // Control characters such as 0x0A or 0x00 also become ".", which keeps each row on one
            // line.
            result = decoder.decode(ByteBuffer.wrap(dataIn)).toString()
                    .replaceAll("\\p{Cntrl}", ".");
        } catch (Exception ex) {
            // If decoding throws, the bytes are decoded with the platform default charset and are
            // not masked.
            result = new String(dataIn);
        }

        return result;
    }

    /**
     * Retrieve bottom string padded with spaces to the length of the top string
     *
     * @param topString - top string of data
     * @param botString - bot string of data
     * @return - bottom string with appended spaces
     */
    private String getSpace(String topString, String botString) {
        StringBuilder builder = new StringBuilder(botString);

        // Pads botString to topString's length, so "00" under "CLA" becomes "00 "; a longer
        // botString is returned unchanged because the loop bound is then negative.
        for (int i = 0; i < topString.length() - botString.length(); i++) {
            builder.append(" ");
        }

        return builder.toString();
    }

    /**
     * Retrieve APDU command name by class and instruction bytes
     *
     * @param cla     - Class byte (CLA)
     * @param ins     - Instruction byte (INS)
     * @return - formatted command name
     */
    private String getClaInsType(byte cla, byte ins) {
        // The hex text of CLA and INS, returned when no name matches.
        String buf =  ByteUtils.bytesToHexString(new byte[]{cla, ins});
        if (cla == 0x00) {
            switch (ins) {
                case (byte) 0x82:
                    return "EXTERNAL AUTHENTICATE";
                case (byte) 0x84:
                    return "GET CHALLENGE";
                case (byte) 0x88:
                    return "INTERNAL AUTHENTICATE";
                case (byte) 0xA4:
                    return "SELECT";
                case (byte) 0xB2:
                    return "READ RECORD";
                case (byte) 0x20:
                    return "VERIFY";
            }
        } else if (cla == (byte) 0x80) {
            switch (ins) {
                case (byte) 0xA6:
                    return "PERFORM TRANSACTION";
                case (byte) 0xA8:
                    return "GET PROCESSING OPTIONS";
                case (byte) 0xAA:
                    return "COMPLETE TRANSACTION";
                case (byte) 0xAE:
                    return "GENERATE AC";
                case (byte) 0xCA:
                    return "GET DATA";
                case (byte) 0xEA:
                    return "EXCHANGE RELAY RESISTANCE DATA";
            }
        } else if (cla == (byte) 0x84 || cla == (byte) 0x8c) {
            switch (ins) {
                case (byte) 0x16:
                    return "CARD BLOCK";
                case (byte) 0x18:
                    return "APPLICATION UNBLOCK";
                case (byte) 0x1E:
                    return "APPLICATION BLOCK";
                case (byte) 0x24:
                    return "PIN CHANGE/UNBLOCK";
            }
        }

        // Reached for an unknown class byte or for an INS missing from its class's switch, since
        // no switch has a default, e.g. CLA 0x00 with INS 0xC0.
        return buf;
    }
}
