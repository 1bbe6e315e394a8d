/*
 * Defines int codes for screens, with the IDS_ prefix, and for string entries, with the STRID_
 * prefix. Each is a compile-time constant, so Java copies the value into every class that reads
 * it, and a change here only takes effect once those classes are recompiled too.
 */
package com.sdk.common.ui;

public class ScreenIds {

    //доступные разделы
    public static final int IDS_KEY = 16; //Экран с матричной клавиатурой
    /**
     * The declaration order does not follow the numbers (150 comes before 114, for example), so
     * the ids cannot be treated as a sorted range.
     */
    public static final int IDS_ENTER_AMOUNT = 102;
    public static final int IDS_ENTER_VALUE = 103;
    public static final int IDS_PLEASE_WAIT = 104; // Please wait
    public static final int IDS_CHOICE_FROM_TWO = 105;
    public static final int IDS_ERROR = 106; // Error
    public static final int IDS_SELECT_LANGUAGE = 107; // выбор языка
    public static final int IDS_GENERIC_MENU = 150;
    public static final int IDS_GENERIC_ENTER = 114; // Enter country
    public static final int IDS_SUCCESS = 115;
    public static final int IDS_REMOVE_CARD = 118;

    public static final int IDS_START_UP = 119; // экран загрузки
    public static final int IDS_SELECT_APP = 122; // Select Application
    public static final int IDS_NO_CONNECTION = 128;
    public static final int IDS_IDLE_SCREEN = 129;
    public static final int IDS_STATE_KEY = 130;
    public static final int IDS_ENTER_COMP = 138; // Enter bank
    public static final int IDS_ENTER_PIN_ON_PP = 140;

    public static final int IDS_MAGNETIC_CARD = 144; // третья дорожка 0-Imposter card found

    public static final int IDS_ENTER_CARD = 146;
    public static final int IDS_ENTER_PIN = 147; // Type your PIN and then press GREEN
    public static final int IDS_ENTER_PIN_RED_BUTTON = 149;

    public static final int IDS_WRONG_PIN = 153;
    public static final int IDS_ENTER_CARD_CTLS = 156;
    public static final int IDS_OFFLINE_MENU = 170;
    public static final int IDS_NEED_CHIP = 174;
    public static final int IDS_SEE_PHONE = 175; // see phone instructions
    public static final int IDS_NO_PAPER = 176; // нет бумаги в принтере
    public static final int IDS_CUT_OFF_CHECK = 177; // Please cut off check
    public static final int IDS_QR_SCANNER = 180; //qr scaner
    public static final int IDS_NETWORK_ERROR = 302;
    public static final int IDS_NETWORK_ERROR_REPEAT = 303;

    /**
     * Values in this group, 178 to 190, fall between and beside those of the groups above, so a
     * new id must be checked against the whole class.
     */
    public static final int IDS_SHOW_SPASIBO = 178;
    public static final int IDS_PODARI_JIZN = 179;
    public static final int IDS_PODARI_JIZN_EDIT = 180;
    public static final int IDS_CHECK_FILL_BUTTON = 189;
    public static final int IDS_SCROLL = 190;

    public static final int IDS_CHECK = 301;

    public static final int IDS_WEB_VIEW = 306; // render html file

    /**
     * Every STRID_ value is 8000 or more and every IDS_ value is at most 306, so the two kinds of
     * code never overlap.
     */
    public static final int STRID_MENU_CHOICE = 8000;

    public static final int STRID_OPNAME_OFFSET = 10000;

    /**
     * This block holds consecutive values from 10300 to 10307, so the next free value in it is
     * 10308.
     */
    public static final int STRID_NUM_PIN_TRIES = 10300;
    public static final int STRID_LAST_PIN_TRY = 10301;
    public static final int STRID_HOST_CONN_FAILED = 10302;
    public static final int STRID_HOST_URL = 10303;
    public static final int STRID_TAP_CARD = 10304;
    public static final int STRID_IDLE_MESSAGE = 10305;
    public static final int STRID_WRONG_PIN = 10306;
    public static final int STRID_WRONG_MAC = 10307;

    public static final int STRID_TELEFON_HELP = 40000;
    public static final int STRID_TELEFON_HELP_SHORT = 40001;

    /**
     * From 40002 on, the entries name build and device details rather than help texts.
     */
    public static final int STRID_BUILD_VERSION = 40002;
    public static final int STRID_OS_VERSION = 40003;
    public static final int STRID_BUILD_DATE = 40004;
    public static final int STRID_MODEL = 40005;
}
