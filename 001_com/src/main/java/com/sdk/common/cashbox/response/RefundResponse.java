/*
 * Holds the result of a refund, with amount, codes, card, merchant and bank details, plus the
 * shared Response outcome. Each property is a private field with a getter and a setter that copy
 * the value straight through without checks. It overrides no toString, so printing an instance
 * shows only the inherited success, errorReason, errorMessage and opCode.
 */
package com.sdk.common.cashbox.response;

public class RefundResponse extends Response {

    /**
     * amount and currency default to 0, so this class alone cannot tell a zero refund from an
     * unset one.
     */
    private long amount;
    private int currency;
    private String respCode;
    /**
     * Distinct from the inherited opCode; the two exist side by side and are set independently.
     */
    private int operationCode;
    private String uniqTrxNumber;
    private String extDeviceId;
    private String merchantId;
    private String trxStatus;
    /**
     * Exposed through getUUID and setUUID, which read and write this field only.
     */
    private String uuid;
    private String extDeviceDateTime;
    private String printData;
    /**
     * Kept as text with no format check, so whatever string the setter receives is returned
     * unchanged.
     */
    private String expDate;
    /**
     * Refunds carry approvalCode, while SaleResponse carries authCode and refNumber instead; there
     * is no shared field, so copying between the types needs an explicit mapping.
     */
    private String approvalCode;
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

    /**
     *
     * @param amount refund amount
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

    /**
     * These one-line accessors behave like the multi-line ones, as a direct read and write of
     * acquiringBank.
     */
    public String getAcquiringBank() { return acquiringBank; }

    public void setAcquiringBank(String acquiringBank) { this.acquiringBank = acquiringBank; }

    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(final String issuerName) {
        this.issuerName = issuerName;
    }
}
