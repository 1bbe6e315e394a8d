/*
 * Carries card-read data, amounts and status plus the inherited Response outcome, and each field
 * is a plain value set and read without validation. Its toString reports only these nine fields
 * and leaves out success, errorReason, errorMessage and opCode, so printed output omits the
 * outcome.
 */
package com.sdk.common.cashbox.response;

public class CardDataResponse extends Response {

    private long amount;
    private int currency;
    /**
     * Stored as a raw int with no mapping here, and it stays 0 until setReadType is called.
     */
    private int readType;
    private String pan;
    private String panHash;
    private String uniqTrxNumber;
    private String debugData1;
    private String respCode;
    private String trxStatus;

    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public int getReadType() {
        return readType;
    }

    public String getPan() {
        return pan;
    }

    public String getPanHash() {
        return panHash;
    }

    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public String getDebugData1() {
        return debugData1;
    }

    public String getRespCode() {
        return respCode;
    }

    public String getTrxStatus() {
        return trxStatus;
    }

    public void setAmount(final long amount) {
        this.amount = amount;
    }

    public void setCurrency(final int currency) {
        this.currency = currency;
    }

    public void setReadType(final int readType) {
        this.readType = readType;
    }

    public void setPan(final String pan) {
        this.pan = pan;
    }

    public void setPanHash(final String panHash) {
        this.panHash = panHash;
    }

    public void setUniqTrxNumber(final String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

    public void setDebugData1(final String debugData1) {
        this.debugData1 = debugData1;
    }

    public void setRespCode(final String respCode) {
        this.respCode = respCode;
    }

    public void setTrxStatus(final String trxStatus) {
        this.trxStatus = trxStatus;
    }

    @Override
    public String toString() {
        // Concatenates through the getters in declaration order, with an unset String shown as
        // null and an unset number as 0; a fresh instance starts "CardDataResponse(amount=0,
        // currency=0, readType=0, pan=null".
        return "CardDataResponse(amount=" + this.getAmount() + ", currency=" + this.getCurrency() + ", readType=" + this.getReadType() + ", pan=" + this.getPan() + ", panHash=" + this.getPanHash() + ", uniqTrxNumber=" + this.getUniqTrxNumber() + ", debugData1=" + this.getDebugData1() + ", respCode=" + this.getRespCode() + ", trxStatus=" + this.getTrxStatus() + ")";
    }
}
