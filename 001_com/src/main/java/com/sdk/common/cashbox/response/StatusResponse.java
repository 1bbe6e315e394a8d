/*
 * Holds a status reply, with print data, debug text, response code and transaction status on top
 * of the Response outcome. Each value is set and read unchanged.
 */
package com.sdk.common.cashbox.response;

public class StatusResponse extends Response {

    private String printData;
    private String debugData1;
    private String respCode;
    /**
     * trxStatus is a String kept separately from the inherited success flag.
     */
    private String trxStatus;

    public String getPrintData() {
        return printData;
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

    public void setPrintData(final String printData) {
        this.printData = printData;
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
        // Prints these four fields only, through the getters, and unset ones appear as null, as in
        // "StatusResponse(printData=null, debugData1=null, respCode=null, trxStatus=null)".
        return "StatusResponse(printData=" + this.getPrintData() + ", debugData1=" + this.getDebugData1() + ", respCode=" + this.getRespCode() + ", trxStatus=" + this.getTrxStatus() + ")";
    }
}
