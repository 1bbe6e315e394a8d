/*
 * Holds the result fields of a balance request on top of the success, error and opCode state
 * inherited from Response. Each field starts at Java's default of 0 or null and changes only
 * through its setter, with no checks or conversion. A reader therefore sees exactly what the
 * filler stored.
 */
package com.sdk.common.cashbox.response;

/**
 * Declares no toString, so printing an instance uses Response.toString and shows only the four
 * inherited fields, not the balance.
 */
public class BalanceResponse extends Response {

    private long amount;
    private int currency;
    private String respCode;
    /**
     * Kept apart from the inherited opCode, so setting one leaves the other unchanged and both may
     * need filling.
     */
    private int operationCode;
    private String trxStatus;
    private String uuid;
    private String extDeviceDateTime;
    private String printData;
    private String paymentSystem;

    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public String getRespCode() {
        return respCode;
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
     * @param amount balance amount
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

    /**
     * The accessor pair is spelled UUID while the field is uuid, and the pair reads and writes
     * only that field.
     */
    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }
}
