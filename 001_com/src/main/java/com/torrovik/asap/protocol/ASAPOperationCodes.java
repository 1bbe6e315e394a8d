/*
 * Named integer operation codes as plain int constants, with no lookup or validation; the field
 * carrying an operation code is declared with INT format.
 */
package com.torrovik.asap.protocol;

public class ASAPOperationCodes {
    public static final int SALE = 1;
    public static final int VOID = 4;
    public static final int BALANCE = 13;
    public static final int WAIT = 21;
    public static final int REFUND = 29;
    public static final int CARDDATA = 30;
    public static final int STATUS = 31;
    public static final int RECONCILIATION = 59;
    public static final int LOG = 101;
    public static final int REPORT = 102;
}
