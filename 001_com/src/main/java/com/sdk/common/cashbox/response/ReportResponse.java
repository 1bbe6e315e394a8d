/*
 * Holds a report result: transaction number, status, an integer command mode and print data,
 * besides the inherited outcome fields. All values pass through the setters unchanged.
 */
package com.sdk.common.cashbox.response;

public class ReportResponse extends Response {

    private String uniqTrxNumber;
    private String trxStatus;
    /**
     * commandMode is a raw int, and no allowed range is enforced here.
     */
    private int commandMode;
    private String printData;

    public String getUniqTrxNumber() {
        return uniqTrxNumber;
    }

    public String getTrxStatus() {
        return trxStatus;
    }

    public int getCommandMode() {
        return commandMode;
    }

    public String getPrintData() {
        return printData;
    }

    public void setUniqTrxNumber(final String uniqTrxNumber) {
        this.uniqTrxNumber = uniqTrxNumber;
    }

    public void setTrxStatus(final String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public void setCommandMode(final int commandMode) {
        this.commandMode = commandMode;
    }

    public void setPrintData(final String printData) {
        this.printData = printData;
    }

    @Override
    public String toString() {
        // Lists only these four fields through the getters; a fresh instance gives
        // "ReportResponse(uniqTrxNumber=null, trxStatus=null, commandMode=0, printData=null)".
        return "ReportResponse(uniqTrxNumber=" + this.getUniqTrxNumber() + ", trxStatus=" + this.getTrxStatus() + ", commandMode=" + this.getCommandMode() + ", printData=" + this.getPrintData() + ")";
    }
}
