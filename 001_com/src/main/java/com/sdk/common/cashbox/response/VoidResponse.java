/*
 * Holds the result of a void operation, combining amount, card, approval, reference, merchant and
 * bank data with the inherited Response outcome. Every field is a private slot with a getter and a
 * setter that store and return values unchanged, with no checks and defaults of 0 or null. It
 * overrides toString with its own eighteen fields, which leaves the inherited success,
 * errorReason, errorMessage and opCode out of the printed text.
 */
package com.sdk.common.cashbox.response;

public class VoidResponse extends Response {

    /**
     * amount is a long and currency an int, both 0 until set, with no range check.
     */
    private long amount;
    private int currency;
    private String respCode;
    /**
     * Separate from the inherited opCode, and the toString below prints operationCode but not
     * opCode.
     */
    private int operationCode;
    private String uniqTrxNumber;
    private String extDeviceId;
    private String merchantId;
    private String trxStatus;
    /**
     * Reached through getUUID and setUUID, and toString reads it with getUUID under the key uuid.
     */
    private String uuid;
    /**
     * Unlike RefundResponse, this type carries both refNumber and approvalCode.
     */
    private String refNumber;
    private String extDeviceDateTime;
    private String printData;
    /**
     * Expiry is kept as a string and not parsed, so its format is whatever the setter received;
     * the same holds for extDeviceDateTime.
     */
    private String expDate;
    private String approvalCode;
    /**
     * cardHolderName, paymentSystem, acquiringBank and issuerName are free text, null until set,
     * and printed as null by toString when unset.
     */
    private String cardHolderName;
    private String paymentSystem;
    private String acquiringBank;
    private String issuerName;


    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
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

    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    public String getPrintData() {
        return printData;
    }

    public int getOperationCode() {
        return operationCode;
    }

    public String getRefNumber() {
        return refNumber;
    }

    /**
     *
     * @param amount void amount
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
     * @param extDeviceDateTime External date time
     */
    public void setExtDeviceDateTime(String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }

    /**
     *
     * @param refNumber ref number
     */
    public void setRefNumber(String refNumber) {this.refNumber = refNumber; }

    /**
     *
     * @param printData print data
     */
    public void setPrintData(String printData) {
        this.printData = printData;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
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

    @Override
    public String toString() {
        // Concatenates all eighteen fields through their getters in declaration order, including
        // getIssuerName, which is declared further down. A fresh instance prints amount=0,
        // currency=0, operationCode=0 and null for each of the fifteen String fields.
        return "VoidResponse(amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", respCode=" + this.getRespCode() + ", operationCode=" + this.getOperationCode() + ", uniqTrxNumber=" + this.getUniqTrxNumber() + ", extDeviceId=" + this.getExtDeviceId() + ", merchantId=" + this.getMerchantId() + ", trxStatus=" + this.getTrxStatus() + ", uuid=" + this.getUUID() + ", refNumber=" + this.getRefNumber() + ", extDeviceDateTime=" + this.getExtDeviceDateTime() + ", printData=" + this.getPrintData() + ", expDate=" + this.getExpDate() + ", approvalCode=" + this.getApprovalCode() + ", cardHolderName=" + this.getCardHolderName() + ", paymentSystem=" + this.getPaymentSystem() + ", acquiringBank=" + this.getAcquiringBank() + ", issuerName=" + this.getIssuerName() + ")";
    }

    /**
     * Reading through this is the same as a bare field read, and toString above depends on this
     * getter.
     */
    public String getIssuerName() {
        return this.issuerName;
    }

    public void setIssuerName(final String issuerName) {
        this.issuerName = issuerName;
    }
}
