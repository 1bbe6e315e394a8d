// Stand-in: the test card held by the stand-in card readers of every terminal (ATR, APDU answers, tracks).
package com.sdk.stubs.devices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TestCard {

    public static boolean inserted;
    public static boolean tapped;
    public static boolean swiped;

    public static byte[] atr = Hex.toBytes("3B6800000073C84013009000");
    public static String track1 = "B4761739001010010^TEST/CARD^30122011000000000000";
    public static String track2 = "4761739001010010=30122011000000000000";
    public static String track3 = "";

    /** Answers (data + SW1 SW2) by command prefix (hex); other commands get 6A82 (not found). */
    public static final Map<String, byte[]> answers = new LinkedHashMap<>();
    /** Every command the card got, in hex. */
    public static final List<String> commands = new ArrayList<>();

    static {
        reset();
    }

    private TestCard() {
    }

    public static synchronized void reset() {
        inserted = tapped = swiped = false;
        answers.clear();
        commands.clear();
        // SELECT 2PAY.SYS.DDF01 / 1PAY.SYS.DDF01: an FCI naming one application
        answers.put("00A404000E325041592E5359532E4444463031",
                Hex.toBytes("6F1E840E325041592E5359532E4444463031A50CBF0C0961074F05A0000000039000"));
        answers.put("00A404000E315041592E5359532E4444463031",
                Hex.toBytes("6F1E840E315041592E5359532E4444463031A50CBF0C0961074F05A0000000039000"));
    }

    public static synchronized byte[] exchange(byte[] command) {
        String hex = Hex.toString(command);
        commands.add(hex);
        for (Map.Entry<String, byte[]> answer : answers.entrySet()) {
            if (hex.startsWith(answer.getKey())) {
                return answer.getValue().clone();
            }
        }
        return new byte[]{0x6A, (byte) 0x82};
    }
}
