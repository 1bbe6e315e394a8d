/*
 * Static helpers compare dotted numeric version strings, test exact membership in a list, and drop
 * a colon suffix.
 */
package com.torrovik.asap.utils;

public class Versions {
    /**
     * Compares segment by segment as integers, treating missing segments as 0. So "1.2" against
     * "1.2.0" gives 0, and "1.10" against "1.9" is positive because 10 > 9. A non-numeric segment
     * throws NumberFormatException.
     */
    public static int compare(String ver1, String ver2) {
        String[] ver1Spl = ver1.split("\\.");
        String[] ver2Spl = ver2.split("\\.");
        for (int i = 0; i < Math.max(ver1Spl.length, ver2Spl.length); i++) {
            Integer v1 = i < ver1Spl.length ? Integer.parseInt(ver1Spl[i]) : 0;
            Integer v2 = i < ver2Spl.length ? Integer.parseInt(ver2Spl[i]) : 0;
            int compare = v1.compareTo(v2);
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    /**
     * Matches exact strings only, so "1.2" does not match "1.2.0".
     */
    public static boolean support(String[] verSupport, String ver) {
        for (String curVer : verSupport) {
            if (curVer.equals(ver))
                return true;
        }
        return false;
    }

    /**
     * Cuts at the first colon, so "0.2.5:x" gives "0.2.5"; without a colon the input is returned
     * unchanged.
     */
    public static String removeTail(String version){
        int ind = version.indexOf(":");
        if(ind >= 0)
            return version.substring(0, ind);
        else
            return version;
    }
}
