/*
 * Computes MD5 hex digests of strings or byte arrays and checks them against digests kept in the
 * terminal's encrypted preferences under the short names given by Key. compare checks a value
 * against the digest saved earlier with Preferences.save; the class holds no state of its own.
 */
package com.sdk.common.rkl;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;

import org.bouncycastle.jcajce.provider.digest.MD5;

public class HashSum {
    public enum Key {
        TOKEN("t_hash"),
        HOST_URI("hu_hash"),
        VSN("vsn_hash"),
        ROOT_CERT("rc_hash"),
        CAD_CERT("cc_hash"),
        TERM_CERT("tc_hash"),
        ROOT_GENERIC_CERT("rc_g_hash"),
        CAD_GENERIC_CERT("cc_g_hash"),
        TERM_GENERIC_CERT("tc_g_hash"),
        PREFERENCES("pr_hash");

        private String value;

        Key(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }


    public static String calculate(byte[] data) {
        MD5.Digest messageDigest = new MD5.Digest();
        // The 16-byte MD5 result is returned as hex via ByteUtils. compare matches strings with
        // equals, so stored digests must use this same hex form.
        byte[] digest = messageDigest.digest(data);
        return ByteUtils.bytesToHexString(digest);
    }

    public static String calculate(String data) {
        return calculate(toBytes(data));
    }

    public static boolean compare(Context context, Key preferencesKey, byte[] targetValue) {
        String preferenceHash = Preferences.get(context, preferencesKey);
        if (preferenceHash == null) //no stored hash yet, nothing to compare with
            return true;
        // Otherwise the MD5 of the value must equal the stored string exactly. A mismatch is
        // logged with the key name and both hashes before false is returned.
        String targetHash = calculate(targetValue);

        boolean result = targetHash.equals(preferenceHash);
        if (!result) {
            Logger.instance().d("DEBUG__HASH_SUM", "key: " + preferencesKey.name()
                    + "; preferenceHash = " + preferenceHash + "; targetHash = " + targetHash);
        }
        return result;
    }

    public static boolean compare(Context context, Key preferencesKey, String targetValue) {
        return compare(context, preferencesKey, toBytes(targetValue));
    }

    public static class Preferences {
        public static void save(Context context, HashSum.Key key, String value) {
            // Entries are stored under Key.value(), the short string, not under the enum name.
            // Renaming a constant therefore keeps its stored entry, but changing its string loses
            // it.
            AbstractTerminal.getInstance().getEncryptPreferences().saveData(context, key.value(), value);
        }

        public static String get(Context context, HashSum.Key key) {
            return AbstractTerminal.getInstance().getEncryptPreferences().getData(context, key.value());
        }

        public static void remove(Context context, HashSum.Key key) {
            AbstractTerminal.getInstance().getEncryptPreferences().removeData(context, key.value());
        }
    }

    private static byte[] toBytes(String value) {
        // The no-argument getBytes uses the platform default charset, so a string matches a stored
        // hash only if it was hashed with the same encoding.
        return value.getBytes();
    }

}
