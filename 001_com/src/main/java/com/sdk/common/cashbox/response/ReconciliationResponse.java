/*
 * Carries the outcome of a reconciliation, with identifiers, status, print data, payment system
 * and a token on top of the Response fields. Unlike the sale, refund and void results, it has no
 * amount or currency. Values pass through the setters unchanged and start as null or 0.
 */
package com.sdk.common.cashbox.response;

/**
 * Declares no toString, so string conversion falls back to Response.toString and prints only
 * success, errorReason, errorMessage and opCode.
 */
public class ReconciliationResponse extends Response {

    private String respCode;
    /**
     * An int separate from the inherited opCode, so writing one does not touch the other.
     */
    private int operationCode;
    private String uniqTrxNumber;
    private String extDeviceId;
    private String merchantId;
    private String trxStatus;
    private String extDeviceDateTime;
    /**
     * printData is kept as a single string, and any line structure is whatever the filler put in
     * it.
     */
    private String printData;
    private String paymentSystem;
    /**
     * Only this class among these response types has a token field, and it is stored and returned
     * as is.
     */
    private String token;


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
     * @param respCode response code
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
     * @param extDeviceDateTime Ext device date time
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

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
