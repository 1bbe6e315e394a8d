/*
 * Shared string constants for server paths and preference keys. The aria-web paths and the reg
 * paths are relative URIs. The KEY_ and SETTING_ names are preference keys, and each has a
 * CA-prefixed twin for a second server address.
 */
package com.sdk.common;

public class AppConstants {

    /**
     * These are relative paths with no host or scheme. A base address must be joined in front of
     * them.
     */
    public static final String MESSAGE_URI = "aria-web/message";
    public static final String GET_STOP_LIST_URI = "aria-web/getStopList";
    public static final String GET_FILE_URI = "aria-web/getFile";
    public static final String GET_SW_URI = "aria-web/getSoftware";
    public static final String CERTIFICATION_AUTHORITY_URI = "aria-web/getCadCert";

    /**
     * These keys are not final, so any code can reassign them at runtime. A reassigned key would
     * change which stored entry is read.
     */
    public static String KEY_PREF_IP = "KEY_PREF_IP";
    public static String KEY_PREF_DNS = "KEY_PREF_DNS";
    public static String KEY_PREF_PORT = "KEY_PREF_PORT";
    public static String KEY_PREF_PROTOCOL = "KEY_PREF_PROTOCOL";
    public static String KEY_PREF_ADDRESS_TYPE = "KEY_PREF_ADDRESS_TYPE";

    /**
     * This set mirrors the five KEY_PREF keys with a CA prefix, so the two address configurations
     * are stored separately.
     */
    public static String KEY_CA_PREF_IP = "CA_KEY_PREF_IP";
    public static String KEY_CA_PREF_DNS = "CA_KEY_PREF_DNS";
    public static String KEY_CA_PREF_PORT = "CA_KEY_PREF_PORT";
    public static String KEY_CA_PREF_PROTOCOL = "CA_KEY_PREF_PROTOCOL";
    public static String KEY_CA_PREF_ADDRESS_TYPE = "CA_KEY_PREF_ADDRESS_TYPE";

    public static String SETTING_AUTOLOAD_CHECK = "SETTING_AUTOLOAD_CHECK";
    public static String SETTING_LOG_ENABLE = "SETTING_LOG_ENABLE";

    /**
     * Relative paths for the reg endpoints, used alongside the CA_ address keys.
     */
    public static final String CA_INIT_URI = "reg/init";
    public static final String CA_CERTS_URI = "reg/certs";
    public static final String CA_HELLO_URI = "reg/hello";
    public static final String CA_CHECK_URI = "reg/check";
}
