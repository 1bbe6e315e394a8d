/*
 * Holds the result of a sale, with amount, card, authorisation, merchant and bank data layered on
 * the Response outcome. Each of the twenty-two fields has a getter and a setter that store and
 * return the value as given. There are no checks, the defaults are 0 or null, and no field is
 * derived from another. No toString is declared, so printing one falls back to Response.toString
 * and shows none of these sale fields.
 */
package com.sdk.common.cashbox.response;

public class SaleResponse extends Response {

    /**
     * amount is a long and currency an int, both 0 until set, and no unit or range is checked.
     */
    private long amount;
    private int currency;
    /**
     * Kept as a string with no parsing; extDeviceDateTime is a separate field that nothing here
     * derives from or compares with this one.
     */
    private String hostDateTime;
    /**
     * A raw int read type that is 0 when unset, and the class maps it to nothing.
     */
    private int readType;
    private String pan;
    private String respCode;
    /**
     * Independent of the inherited opCode, so setting operationCode leaves getOpCode unchanged and
     * the reverse also holds.
     */
    private int operationCode;
    private String uniqTrxNumber;
    private String extDeviceId;
    private String merchantId;
    private String trxStatus;
    /**
     * Read and written through getUUID and setUUID, whose capitalisation differs from the field
     * name.
     */
    private String uuid;
    /**
     * authCode appears here and in LogResponse, while RefundResponse and VoidResponse carry
     * approvalCode instead, and no shared field links them.
     */
    private String authCode;
    private String refNumber;
    private String extDeviceDateTime;
    private String printData;
    private String expDate;
    private String cardHolderName;
    /**
     * A String, not a boolean, so whatever text the setter gets is returned and callers interpret
     * its values themselves.
     */
    private String signVerify;
    private String paymentSystem;
    /**
     * acquiringBank and issuerName are free text, null until set, and no setter relates them to
     * paymentSystem.
     */
    private String acquiringBank;
    private String issuerName;

    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public String getHostDateTime() {
        return hostDateTime;
    }

    public int getReadType() {
        return readType;
    }

    public String getPan() {
        return pan;
    }

    public String getRespCode() {
        return respCode;
    }

    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public String getExtDeviceId() {
        return extDeviceId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getTrxStatus() {
        return trxStatus;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    public String getPrintData() {
        return printData;
    }

    public int getOperationCode() {
        return operationCode;
    }

    /**
     *
     * @param amount sale amount
     */
    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     *
     * @param currency currency type
     */
    public void setCurrency(int currency) {
        this.currency = currency;
    }

    /**
     *
     * @param hostDateTime host date time
     */
    public void setHostDateTime(String hostDateTime) {
        this.hostDateTime = hostDateTime;
    }

    /**
     *
     * @param readType read type
     */
    public void setReadType(int readType) {
        this.readType = readType;
    }

    /**
     *
     * @param pan pan
     */
    public void setPan(String pan) {
        this.pan = pan;
    }

    /**
     *
     * @param respCode respCode
     */
    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    /**
     *
     * @param operationCode operation code
     */
    public void setOperationCode(int operationCode) {
        this.operationCode = operationCode;
    }

    /**
     *
     * @param uniqTrxNumber trx number
     */
    public void setUniqTrxNumber(String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

    /**
     *
     * @param extDeviceId Ext device id
     */
    public void setExtDeviceId(String extDeviceId) {
        this.extDeviceId = extDeviceId;
    }

    /**
     *
     * @param merchantId merchant id
     */
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    /**
     *
     * @param trxStatus trx status
     */
    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    /**
     *
     * @param authCode authcode
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     *
     * @param refNumber ref number
     */
    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    /**
     *
     * @param extDeviceDateTime External date time
     */
    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }

    /**
     *
     * @param printData print data
     */
    public void setPrintData(String printData) {
        this.printData = printData;
    }

    /**
     * Single-line accessors that read and write uuid directly, the same as the multi-line ones.
     */
    public String getUUID() { return uuid; }

    public void setUUID(String uuid) { this.uuid = uuid; }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getSignVerify() {
        return signVerify;
    }

    public void setSignVerify(String signVerify) {
        this.signVerify = signVerify;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public String getAcquiringBank() {
        return acquiringBank;
    }

    public void setAcquiringBank(String acquiringBank) {
        this.acquiringBank = acquiringBank;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(final String issuerName) {
        this.issuerName = issuerName;
    }
}
