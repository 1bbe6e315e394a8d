package com.sdk.common.utils.database.room.flow;

/**
 * Placeholders in flow values: %NAME% names a variable (or a message field, or a SYS_ value) and
 * #ID# names a form control's result.
 */
public class ShieldHelper {

    public static boolean havePercents(String value) {
        return haveWrapper(value, '%');
    }

    public static boolean haveSharp(String value) {
        return haveWrapper(value, '#');
    }

    /**
     * "%AMT%" gives "AMT", "#3#" gives "3".
     */
    public static String clearWrapper(String value) {
        return value.replaceAll("^[%#]|[%#]$", "");
    }

    private static boolean haveWrapper(String value, char wrapper) {
        if (value == null) return false;
        int begin = value.indexOf(wrapper);
        return begin >= 0 && value.indexOf(wrapper, begin + 1) > begin;
    }
}
