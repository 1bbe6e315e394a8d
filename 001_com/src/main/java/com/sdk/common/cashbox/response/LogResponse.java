/*
 * Holds the fields of one logged transaction next to the inherited Response outcome. Every field
 * is a plain slot filled by its setter with no checks, so values read back exactly as the caller
 * supplied them. Nothing links fields to each other, such as amount to currency or pan to
 * readType.
 */
package com.sdk.common.cashbox.response;

/**
 * Overrides toString with its own fields only, so the inherited success and error fields are left
 * out of that text.
 */
public class LogResponse extends Response {

    private String uniqTrxNumber;
    private String trxStatus;
    /**
     * amount is a long and currency an int, and neither has a unit or range check here, so
     * negative or zero values are stored as given.
     */
    private long amount;
    private int currency;
    /**
     * Date and time values are kept as strings with no parsing, so their format is whatever the
     * filler supplied; the same holds for extDeviceDateTime.
     */
    private String hostDateTime;
    private int readType;
    private String pan;
    private String authCode;
    private String refNumber;
    /**
     * A String code independent of the inherited errorReason int, and nothing here keeps the two
     * consistent.
     */
    private String respCode;
    private String extDeviceDateTime;
    private String extDeviceId;
    private String merchantId;
    private String printData;
    private String acquiringBank;

    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public String getTrxStatus() {
        return trxStatus;
    }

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

    public String getAuthCode() {
        return authCode;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public String getRespCode() {
        return respCode;
    }

    public String getExtDeviceDateTime() {
        return extDeviceDateTime;
    }

    public String getExtDeviceId() {
        return extDeviceId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getPrintData() {
        return printData;
    }

    public String getAcquiringBank() {
        return acquiringBank;
    }

    public void setUniqTrxNumber(final String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

    public void setTrxStatus(final String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public void setAmount(final long amount) {
        this.amount = amount;
    }

    public void setCurrency(final int currency) {
        this.currency = currency;
    }

    public void setHostDateTime(final String hostDateTime) {
        this.hostDateTime = hostDateTime;
    }

    public void setReadType(final int readType) {
        this.readType = readType;
    }

    public void setPan(final String pan) {
        this.pan = pan;
    }

    public void setAuthCode(final String authCode) {
        this.authCode = authCode;
    }

    public void setRefNumber(final String refNumber) {
        this.refNumber = refNumber;
    }

    public void setRespCode(final String respCode) {
        this.respCode = respCode;
    }

    public void setExtDeviceDateTime(final String extDeviceDateTime) {
        this.extDeviceDateTime = extDeviceDateTime;
    }

    public void setExtDeviceId(final String extDeviceId) {
        this.extDeviceId = extDeviceId;
    }

    public void setMerchantId(final String merchantId) {
        this.merchantId = merchantId;
    }

    public void setPrintData(final String printData) {
        this.printData = printData;
    }

    public void setAcquiringBank(final String acquiringBank) {
        this.acquiringBank = acquiringBank;
    }

    @Override
    public String toString() {
        // Builds the text from the getters in field order, fifteen entries in all; a new instance
        // prints amount=0, currency=0, readType=0 and null for each of the twelve String fields.
        return "LogResponse(uniqTrxNumber=" + this.getUniqTrxNumber() + ", trxStatus=" + this.getTrxStatus() + ", amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", hostDateTime=" + this.getHostDateTime() + ", readType=" + this.getReadType() + ", pan=" + this.getPan() + ", authCode=" + this.getAuthCode() + ", refNumber=" + this.getRefNumber() + ", respCode=" + this.getRespCode() + ", extDeviceDateTime=" + this.getExtDeviceDateTime() + ", extDeviceId=" + this.getExtDeviceId() + ", merchantId=" + this.getMerchantId() + ", printData=" + this.getPrintData() + ", acquiringBank=" + this.getAcquiringBank() + ")";
    }
}
