/*
 * Defines the integer codes of protocol fields and a static table giving the Format each code must
 * use. The table is filled once when the class loads and is read only through getFormat, which
 * FieldsSerializer uses to reject an annotated member whose declared format differs from the table
 * entry. The nested TrxStatusCode enum pairs status names with numbers and hands them out as
 * decimal strings.
 */
package com.torrovik.asap.protocol;

import java.util.HashMap;

public class ASAPFieldConstants {


    /**
     * Keyed by field code; holds exactly the codes put in the static block below. Any other code
     * has no entry, so getFormat returns null for it. Because an annotation's format can never be
     * null, a member annotated with an unlisted code always fails FieldsSerializer's format check.
     */
    private static final HashMap<Integer, Format> fieldToFormat = new HashMap<>();

    public static final int AMOUNT_CODE = 0;
    public static final int CURRENCY_CODE = 4;
    public static final int HOST_DATE_TIME_CODE = 6;
    public static final int READ_TYPE_CODE = 8;
    public static final int PAN_CODE = 10;
    public static final int PAN_HASH_CODE = 11;
    public static final int TRACK2_CODE = 12;
    public static final int AUTH_CODE_CODE = 13;
    public static final int REF_NUMBER_CODE = 14;
    public static final int RESP_CODE_CODE = 15;
    public static final int TOKEN = 16;
    public static final int RESP_CODE_DESC_CODE = 19;
    public static final int EXT_DEVICE_DATE_TIME_CODE = 21;
    public static final int COMM_SERVER_TRX_ID_CODE = 23;
    public static final int OPERATION_CODE_CODE = 25;
    public static final int UNIQ_TRX_NUM_CODE = 26;
    public static final int EXT_DEVICE_ID_CODE = 27;
    public static final int MERCHANT_ID_CODE = 28;
    public static final int ACQUIRING_BANK = 31;
    public static final int TRX_STATUS_CODE = 39;
    public static final int COMMAND_MODE = 65;
    public static final int PRINT_DATA_CODE = 90;
    public static final int TRX_SUCCESS = 100;
    public static final int TRX_ERROR_REASON = 101;
    public static final int CERTS_PEM_CODE = 1000;
    public static final int CONTROL_DATA_CODE = 1001;
    public static final int DEBUG_DATA_1 = 2000;
    public static final int HTTP_ADDRESS = 3001;
    public static final int HTTP_METHOD = 3002;
    public static final int HTTP_HEADER = 3003;
    public static final int HTTP_DATA = 3004;
    public static final int HTTP_ERROR = 3005;

    static {
        fieldToFormat.put(AMOUNT_CODE, Format.INT);
        fieldToFormat.put(CURRENCY_CODE, Format.INT);
        fieldToFormat.put(HOST_DATE_TIME_CODE, Format.STR);
        fieldToFormat.put(READ_TYPE_CODE, Format.INT);
        fieldToFormat.put(PAN_CODE, Format.STR);
        fieldToFormat.put(PAN_HASH_CODE, Format.STR);
        fieldToFormat.put(TRACK2_CODE, Format.STR);
        fieldToFormat.put(AUTH_CODE_CODE, Format.STR);
        fieldToFormat.put(REF_NUMBER_CODE, Format.STR);
        fieldToFormat.put(RESP_CODE_CODE, Format.STR);
        fieldToFormat.put(TOKEN, Format.STR);
        fieldToFormat.put(RESP_CODE_DESC_CODE, Format.STR);
        fieldToFormat.put(EXT_DEVICE_DATE_TIME_CODE, Format.STR);
        fieldToFormat.put(COMM_SERVER_TRX_ID_CODE, Format.STR);
        fieldToFormat.put(OPERATION_CODE_CODE, Format.INT);
        fieldToFormat.put(UNIQ_TRX_NUM_CODE, Format.STR);
        fieldToFormat.put(EXT_DEVICE_ID_CODE, Format.STR);
        fieldToFormat.put(MERCHANT_ID_CODE, Format.STR);
        fieldToFormat.put(ACQUIRING_BANK, Format.STR);
        fieldToFormat.put(TRX_STATUS_CODE, Format.STR);
        fieldToFormat.put(COMMAND_MODE, Format.INT);
        fieldToFormat.put(PRINT_DATA_CODE, Format.B64);
        fieldToFormat.put(TRX_SUCCESS, Format.INT);
        fieldToFormat.put(TRX_ERROR_REASON, Format.INT);
        fieldToFormat.put(CERTS_PEM_CODE, Format.STR);
        fieldToFormat.put(CONTROL_DATA_CODE, Format.BIN);
        fieldToFormat.put(DEBUG_DATA_1, Format.B64);
        fieldToFormat.put(HTTP_ADDRESS, Format.STR);
        fieldToFormat.put(HTTP_METHOD, Format.STR);
        fieldToFormat.put(HTTP_HEADER, Format.STR);
        fieldToFormat.put(HTTP_DATA, Format.B64);
        fieldToFormat.put(HTTP_ERROR, Format.INT);
    }

    /**
     * Package-private lookup; returns null for a code missing from the table, for example
     * getFormat(1) gives null while getFormat(PRINT_DATA_CODE) gives Format.B64.
     */
    static Format getFormat(int fieldCode) {
        return fieldToFormat.get(fieldCode);
    }

    /**
     * Status values kept as ints and exposed only as strings through code(); the enum itself has
     * no reverse lookup from number to constant.
     */
    public enum TrxStatusCode {
        SUCCESS(0),
        TERMINAL_ERROR(2),
        USER_CANCELLED(2000),
        TERMINAL_TIMEOUT(2002),
        HOST_ERROR(2000001);
        /**
         * Package-private and not final, but set only by the enum constructor.
         */
        int trxStatusCode;


        TrxStatusCode(int statusCode){
            trxStatusCode = statusCode;
        }

        /**
         * Renders the number in decimal, for example HOST_ERROR.code() gives "2000001" and
         * SUCCESS.code() gives "0".
         */
        public String code(){
            return String.valueOf(trxStatusCode);
        }
    }
}
