/*
 * Builds log entries for APDU exchanges with a card. req formats a timestamp, the command name,
 * the header bytes and the input data, and rsp formats the status words and output data. Both
 * first read the log-enable preference through the terminal singleton. When logging is off they
 * return an event with an empty message and enable false, so callers can pass the result on
 * unconditionally. NAME turns the class and instruction bytes into a readable command name.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.torrovik.common.APDUCommand;
import com.torrovik.common.logger.ILogEvent;
import com.torrovik.common.utils.ByteUtils;
import com.sdk.common.AppConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

public class APDULogEvent implements ILogEvent {

    /**
     * Indents continuation lines. The timestamp pattern yields 19 characters plus a space, so 20
     * spaces line up under "APDU:", and 6 more line up under the text after "APDU: ".
     */
    static final String SP20 = "                    ";
    static final String SP26 = "                          ";

    boolean enable;

    String msg;

    /**
     * The input hex is cut to Lc*2 characters, two per byte, so getDataIn must hold at least Lc
     * bytes; for example, Lc 0x05 shows 10 hex digits. A null data array prints an empty IN field.
     */
    public static ILogEvent req(APDUCommand command, Context context) {
        return
                isNeedLogs(context) ?
                        new APDULogEvent(
                            FMT("%1$s APDU: ----> REQUEST START;    [%2$s]\n", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()), NAME(command.getCla(), command.getIns())) +
                                    FMT(           SP26 + "Cla: %1$02x; ", command.getCla()) +
                                    FMT(                     "Ins: %1$02x; ", command.getIns()) +
                                    FMT(                     "P1: %1$02x; ", command.getP1()) +
                                    FMT(                     "P2: %1$02x; ", command.getP2()) +
                                    FMT(                     "Lc: %1$02x;\n", command.getLc()) +
                                    FMT(           SP26 + "IN: %1$s\n", command.getDataIn() == null ? "" : ByteUtils.bytesToHexString(command.getDataIn()).substring(0, command.getLc()*2)) +
                                    FMT(           SP26 + "Le: %1$02x;\n", command.getLe()) +
                                    FMT(      SP20 + "APDU: ----> REQUEST END \n"), true
                            ) :
                        new APDULogEvent("", false);
    }

    /**
     * Output hex is cut to getDataOutLen()*2 characters, the same way as the request input, and a
     * null output array prints an empty OUT field.
     */
    public static ILogEvent rsp(APDUCommand command, Context context) {
        return
                isNeedLogs(context) ?
                        new APDULogEvent(
                                FMT(      SP20 + "APDU: <---- RESPONSE START \n") +
                                        FMT(           SP26 + "Swa: %1$02x; ", command.getSwa()) +
                                        FMT(                     "Swb: %1$02x; ", command.getSwb()) +
                                        FMT(                     "Out len: %1$02x;\n", command.getDataOutLen()) +
                                        FMT(           SP26 + "OUT: %1$s \n", command.getDataOut() == null ? "" : ByteUtils.bytesToHexString(command.getDataOut()).substring(0, command.getDataOutLen()*2)) +
                                        FMT(      SP20 + "APDU: <---- RESPONSE END \n"), true)
                        : new APDULogEvent("", false);
    }

    private APDULogEvent(String msg, boolean enable) {
        this.msg = msg;
        this.enable = enable;
    }

    @Override
    public String tag() {
        return "APDU";
    }

    @Override
    public String msg() {
        return this.msg;
    }

    @Override
    public boolean enable() {
        return this.enable;
    }

    /**
     * Uses String.format with the default locale; the request and response builders chain one call
     * per field.
     */
    public static String FMT(String fmt, Object... objs) { return String.format(fmt, objs); }

    /* APDU command definitions */
    private static String NAME(byte cla, byte ins) {
        // Pairs not in the tables fall back to buf, the four hex digits of the class and
        // instruction bytes.
        String buf = ByteUtils.bytesToHexString(new byte[] { cla, ins });
        if (cla == 0x00) {
            switch (ins) {
                case (byte) 0xA4:
                    return "SELECT";
                case (byte) 0x20:
                    return "VERIFY";
                case (byte) 0x84:
                    return "GET CHALLENGE";
                case (byte) 0x82:
                    return "EXTERNAL AUTHENTICATE";
                case (byte) 0x88:
                    return "INTERNAL AUTHENTICATE";
                case (byte) 0xB2:
                    return "READ RECORD";
            }
        } else if (cla == (byte) 0x80) {
            // The (byte) casts are needed because Java bytes are signed: 0x80 as a byte is -128,
            // so comparing cla with the int 0x80 would never match.
            switch (ins) {
                case (byte) 0xA8:
                    return "GET PROCESSING OPTIONS";
                case (byte) 0xAE:
                    return "GENERATE AC";
                case (byte) 0xCA:
                    return "GET DATA";
                case (byte) 0xEA:
                    return "EXCHANGE RELAY RESISTANCE DATA";
                case (byte) 0xA6:
                    return "PERFORM TRANSACTION";
                case (byte) 0xAA:
                    return "COMPLETE TRANSACTION";
            }
        } else if (cla == (byte) 0x84 || cla == (byte) 0x8C) {
            // Class bytes 0x84 and 0x8C share one table of card and application management
            // commands.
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
        return buf;
    }

    private static boolean isNeedLogs(Context context) {

        // getInstance throws UnsupportedOperationException if no terminal instance is registered,
        // so logging cannot be built before that.
        String needLogs = AbstractTerminal.getInstance().getPreferences().getData(context,AppConstants.SETTING_LOG_ENABLE);

        // A missing or empty setting counts as enabled. Otherwise only a case-insensitive "true"
        // enables logging, as Boolean.parseBoolean decides.
        if( needLogs == null || needLogs.isEmpty() )
            return true;
        else
            return  Boolean.parseBoolean(needLogs);
    }

}
