package com.torrovik.common;

/**
 * This class is designed to hold information about necessary T2P files
 */
public class Files {

    /**
     * Enum that holds T2P necessary file names
     */
    public enum Name {
        /**
         * The first argument is the name the file is stored under, the second its origin name; for
         * many entries both are equal.
         */
        ASAP_PRIVATE_KEY("hWBmC3GRIW", "asap_client.pem"),

        CERT_FILE_ASAP_CLIENT ("Ww9Rnytf3B", "asap_cert.pem"),
        CERT_FILE_ASAP_INTER ("vHv6awpVRl", "asap_inter.pem"),
        CERT_FILE_ASAP_ROOT ("rtWyKuHNmc", "asap_root.crt"),

        CERT_FILE_KDM ("JRvZVws3zZ", "KDM_cert.crt"),

        CERT_FILE_HOST ("tpmRPhmD67", "host_cert.crt"),
        CERT_FILE_ROOT ("ekzYFit1UU", "root_cert.crt"),
        CERT_FILE_CAD ("gaGL6WOzGM", "cad_cert.crt"),
        CERT_FILE_TERM ("gMGQTn5c4I", "term_cert.crt"),
        GENERIC_CERT_FILE ("oxJhk6ZsJv", "generic_cert.crt"),
        GENERIC_CERT_FILE_ROOT ("L1ZnjIkjFn", "generic_root_cert.crt"),
        GENERIC_CERT_FILE_CAD ("e4WsxeS0fr", "generic_cad_cert.crt"),
        GENERIC_CERT_FILE_TERM ("jpV9AaBn9Z", "generic_term_cert.crt"),
        GENERIC_KEY("jB89EljFtz", "generic_key.pem"),

        KEY_FILE_PUBLIC ("Ds3uN8xbTA", "public_key.pem"),
        KEY_FILE_PRIVATE ("BkozE6YVit", "private_key.txt"),

        CONF_FILE_VSN ("xT7rPf7pNh", "vsn.conf"),
        CONF_FILE_TOKEN ("w5ckBkyTrb", "conf.txt"),

        CONF_FILE_TLV_APPS ("APPS.TLV", "APPS.TLV"),
        CONF_FILE_TLV_CURR ("CURR.TLV", "CURR.TLV"),
        CONF_FILE_TLV_PUBKEYS ("PUBKEYS.TLV", "PUBKEYS.TLV"),
        CONF_FILE_TLV_STRINGS ("STRINGS.TLV", "STRINGS.TLV"),
        CONF_FILE_TLV_TAGS ("TAGS.TLV", "TAGS.TLV"),
        CONF_FILE_TLV_MAIN ("MAIN.TLV", "MAIN.TLV"),
        CONF_FILE_FONT_ARIAL ("arial.ttf", "arial.ttf"),
        CONF_FILE_FONT_MINICA ("minica-1102-1.ttf", "minica-1102-1.ttf"),

        CONF_FILE_LNG_CH ("CH.LNG", "CH.LNG"),
        CONF_FILE_LNG_DEF ("DEF.LNG", "DEF.LNG"),
        CONF_FILE_LNG_DEF2 ("DEF2.LNG", "DEF2.LNG"),
        CONF_FILE_LNG_EN ("EN.LNG", "EN.LNG"),

        CONF_FILE_APK_DRAWABLES ("drawables.apk", "drawables.apk"),
        CONF_FILE_APK_LAYOUTS ("layoutsv2.apk", "layoutsv2.apk"),
        CONF_FILE_LNG ("language.txt", "language.txt"),

        CONF_FILE_MC_VIDEO("MC_SensoryTransaction_DL_800x1280.mp4", "MC_SensoryTransaction_DL_800x1280.mp4"),
        CONF_FILE_VISA_VIDEO("Visa_SensoryTransaction.MP4", "Visa_SensoryTransaction.MP4"),

        CONF_FILE_SERIAL_DATA("serial_asset_data.txt", "serial_asset_data.txt"),
        CONF_FILE_SPLASH("splash_logo.png", "splash_logo.png"),
        CONF_FILE_HOST_URI ("IykJJnRP49", "host_uri.conf"),

        SW_FILE_APK ("aria.apk", "aria.apk");

        private final String fileName;
        private final String originName;

        Name(final String fileName, final String originName) {
            this.fileName = fileName;
            this.originName = originName;
        }

        /**
         * Get name of T2P file (for existing application)
         *
         * @return file name
         */
        public String fileName() {
            return this.fileName;
        }

        /**
         * Get original name of file
         *
         * @return file name
         */
        public String originName() {
            return this.originName;
        }

        private enum LookupType {
            FILE_NAME,
            ENUM_NAME
        }

        /**
         * Matches against fileName() only, never originName(); returns null when nothing matches.
         */
        public static Name lookupByFileName(String findName) {
            return lookup(findName, LookupType.FILE_NAME);
        }

        /**
         * Exact, case-sensitive match against the constant name; returns null when nothing
         * matches.
         */
        public static Name lookupByEnumName(String name) {
            return lookup(name, LookupType.ENUM_NAME);
        }

        /**
         * Lookup T2P file name enum entry by concrete lookup type. Search goes through file
         * names or enum names:
         * - if search by file name, the value is compared with the stored file name
         * - if search by enum name, the value is compared with the entry name
         *
         * @param findName - value to find
         * @param type - lookup type
         * @return found Enum of file name or null
         */
        private static Name lookup(String findName, LookupType type) {
            // Entries are scanned in declaration order and the first match wins. A duplicated
            // stored name would make later entries unreachable by file name.
            for (Name name : Name.values()) {
                String value = null;
                if (type == LookupType.FILE_NAME) {
                    value = name.fileName();
                } else if (type == LookupType.ENUM_NAME) {
                    value = name.name();
                }

                // A null findName matches nothing, since every compared value here is a non-null
                // constant.
                if (value != null && value.equals(findName)) {
                    return name;
                }
            }
            return null;
        }
    }

    /**
     * Get file name by T2P enum Name entry
     *
     * @param name - entry name
     * @return file name
     */
    public static String getFileName(String name) {
        // name must be an existing constant name; otherwise the lookup returns null and this call
        // throws NullPointerException.
        return Name.lookupByEnumName(name).fileName();
    }
}
