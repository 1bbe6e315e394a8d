/*
 * Fixed timeout values kept as int constants, with no behavior. Command's getTimeout scales
 * OP_TIMEOUT seconds by 1000 and treats a subclass default as the same unit, so a value returned
 * from getDefaultTimeout reads as milliseconds. For example, TIMEOUT_IDLE 300000 is five minutes
 * and TIMEOUT_CHECK_PAPER 100 is a tenth of a second.
 */
package com.sdk.common.messages.aria.common;

public class CommandDefaultTimeouts {
    public static final int TIMEOUT_LABEL = 3000;
    public static final int TIMEOUT_DISP_ERROR = 10000;
    public static final int TIMEOUT_DISP_SUCCESS = 1500;
    public static final int TIMEOUT_OFFLINE_MENU = 30000;
    public static final int TIMEOUT_ENTER_DATA = 180000;
    public static final int TIMEOUT_USER_SELECTION = 15000;
    public static final int TIMEOUT_READ_CARD = 45000;
    public static final int TIMEOUT_ENTER_PIN = 30000;
    public static final int TIMEOUT_EXEC_FORM = 30000;
    public static final int TIMEOUT_SHOW_KEYS = 60000;
    public static final int TIMEOUT_HOST_REPLY = 45000;
    public static final int TIMEOUT_CHECK_PAPER = 100;
    public static final int TIMEOUT_CUT_OFF_CHECK = 2500;
    public static final int TIMEOUT_PAPER_IS_BACK = 1500;
    public static final int TIMEOUT_FILE_DOWNLOAD = 90000;
    public static final int TIMEOUT_ECR_REQUEST = 30000;
    public static final int TIMEOUT_PIN_ENTRY = 30000;
    public static final int TIMEOUT_WRONG_PIN = 3500;
    public static final int TIMEOUT_IDLE = 300000;
}
