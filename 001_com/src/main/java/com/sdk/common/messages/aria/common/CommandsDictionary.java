/*
 * String constants for command names, each holding exactly its own identifier; for example,
 * READ_CARD holds "READ_CARD". Matching these against a string such as Command's CMD value with
 * String.equals is exact and case-sensitive. Changing a value therefore alters which input it
 * matches, while renaming only the identifier does not.
 */
package com.sdk.common.messages.aria.common;

public class CommandsDictionary {
    /**
     * The order of the constants carries no meaning, since nothing in this class lists or
     * enumerates them, so new entries can go anywhere.
     */
    public static final String LOAD_KEYS = "LOAD_KEYS";
    public static final String EXEC_FORM = "EXEC_FORM";
    public static final String READ_CARD = "READ_CARD";
    public static final String CHECK_FILES = "CHECK_FILES";
    public static final String REINIT = "REINIT";
    public static final String BEGIN_EMV_TRX = "BEGIN_EMV_TRX";
    public static final String END_TRX = "END_TRX";
    public static final String PRINT = "PRINT";
    public static final String CONFIGURE = "CONFIGURE";
    public static final String COMPLETE_EMV_TRX = "COMPLETE_EMV_TRX";
    public static final String LOAD_KLK = "LOAD_KLK";
    public static final String SEND_CERT = "SEND_CERT";
    public static final String SET_CLOCK = "SET_CLOCK";
    public static final String ENTER_PIN = "ENTER_PIN";
    public static final String UPGRADE_SW = "UPGRADE_SW";
    public static final String IDLE = "IDLE";
    public static final String EXEC_FLOW = "EXEC_FLOW";
    public static final String CHECK_BIN_RANGE = "CHECK_BIN_RANGE";
    public static final String BEGIN_OFFLINE_TRX = "BEGIN_OFFLINE_TRX";
    public static final String LOG_SAVE_TRX = "LOG_SAVE_TRX";
    public static final String LOG_SEARCH = "LOG_SEARCH";
    public static final String FINISH = "FINISH";
    public static final String UPLOAD_OFFLINE_LOG = "UPLOAD_OFFLINE_LOG";
    public static final String UPLOAD_OFFLINE_TRX = "UPLOAD_OFFLINE_TRX";
    public static final String RESET_OFFLINE_LOG = "RESET_OFFLINE_LOG";
    public static final String PRINT_OFFLINE_LOG = "PRINT_OFFLINE_LOG";
    public static final String SET_RCPT_COUNTER = "SET_RCPT_COUNTER";
    public static final String ECR_RESULT = "ECR_RESULT";
    public static final String NO_OP = "NO_OP";
    public static final String ENCRYPT = "ENCRYPT";
    public static final String DECRYPT = "DECRYPT";
    public static final String UPDATE_STOPLISTS = "UPDATE_STOPLISTS";
    public static final String CHECK_STOPLIST = "CHECK_STOPLIST";
    public static final String LOCAL_READ_CARD = "LOCAL_READ_CARD";
    public static final String SCAN_CODE = "SCAN_CODE";
}
