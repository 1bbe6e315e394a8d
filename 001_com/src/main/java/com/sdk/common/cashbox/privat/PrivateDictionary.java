/*
 * String constants that name request types by their wire method names, readable anywhere without
 * an instance. The first group holds the same strings as the values in PrivateMethod. The later
 * groups are service request names ending in "PrivateRequest", and PrivateMethod has no constant
 * for them.
 */
package com.sdk.common.cashbox.privat;

public class PrivateDictionary {

    /**
     * Each value here, apart from WITHDRAWAL_PARTLY, equals the value of the PrivateMethod
     * constant with the same name, so PrivateMethod.fromStringValue resolves it.
     */
    public static final String PING_DEVICE = "PingDevice";
    public static final String SERVICE_MESSAGE = "ServiceMessage";
    public static final String PURCHASE = "Purchase";
    public static final String REFUND = "Refund";
    public static final String WITHDRAWAL = "Withdrawal";
    /**
     * PrivateMethod has no constant with this value, so PrivateMethod.fromStringValue returns null
     * for it.
     */
    public static final String WITHDRAWAL_PARTLY = "WithdrawalPartly";
    public static final String CHECK_CONNECTION = "CheckConnection";
    public static final String GET_BALANCE = "GetBalance";
    public static final String VERIFY = "Verify";
    public static final String GET_TERMINAL_INFO = "GetTerminalInfo";
    public static final String SERVICE_GENERIC = "ServiceGeneric";
    public static final String PRINT_HTML = "PrintHTML";
    public static final String VERIFY_COPY = "VerifyCopy";
    public static final String READ_CARD_BANK = "ReadCardBank";
    public static final String READ_CARD_DISCOUNT = "ReadCardDiscount";

    /**
     * These service names, like the partial and full refund names below, are not PrivateMethod
     * values, so fromStringValue returns null for them.
     */
    public static final String SERVICE_PB_P = "ServicePbPPrivateRequest";
    public static final String SERVICE_PB_PPERIOD = "ServicePbPperiodPrivateRequest";
    public static final String SERVICE_PB_I_ACT = "ServicePbIActPrivateRequest";
    public static final String SERVICE_INSTANT_PB_I = "ServiceInstantPbIPrivateRequest";
    public static final String SERVICE_REF_PB_I_ACT = "ServiceRefPbIActPrivateRequest";

    public static final String SERVICE_PARTLY_REF_PB_P = "ServicePartlyRefPbPPrivateRequest";
    public static final String SERVICE_PARTLY_REF_PB_PPERIOD = "ServicePartlyRefPbPperiodPrivateRequest";
    public static final String SERVICE_PARTLY_REF_PB_I = "ServicePartlyRefPbIPrivateRequest";
    public static final String SERVICE_REF_PB_P = "ServiceRefPbPPrivateRequest";
    public static final String SERVICE_REF_PB_PPERIOD = "ServiceRefPbPperiodPrivateRequest";
    public static final String SERVICE_REF_PB_I = "ServiceRefPbIPrivateRequest";

    /**
     * Matches PrivateMethod.AUDIT.
     */
    public static final String AUDIT = "Audit";
}
