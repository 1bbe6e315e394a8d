package com.torrovik.common;

/**
 * One APDU exchanged with a card: the command the EMV kernel builds and the card's answer that
 * the card reader fills in.
 */
public class APDUCommand {
    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    private int lc;
    private byte[] dataIn;
    private int le;
    private byte[] dataOut;
    private int dataOutLen;
    private byte swa;
    private byte swb;
    private long executionTime;

    /**
     * @param dataIn command data, or null when there is none; Lc is its length
     */
    public APDUCommand(byte cla, byte ins, byte p1, byte p2, byte[] dataIn, int le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.dataIn = dataIn;
        this.lc = dataIn == null ? 0 : dataIn.length;
        this.le = le;
    }

    /**
     * CLA INS P1 P2, then Lc and the Lc data bytes when there is data, then Le when withLe is set.
     */
    public byte[] buildArrayFromCommand(boolean withLe) {
        int size = 4 + (lc > 0 ? 1 + lc : 0) + (withLe ? 1 : 0);
        byte[] result = new byte[size];
        result[0] = cla;
        result[1] = ins;
        result[2] = p1;
        result[3] = p2;
        int pos = 4;
        if (lc > 0) {
            result[pos++] = (byte) lc;
            System.arraycopy(dataIn, 0, result, pos, lc);
            pos += lc;
        }
        if (withLe) {
            result[pos] = (byte) le;
        }
        return result;
    }

    public byte getCla() {
        return cla;
    }

    public byte getIns() {
        return ins;
    }

    public byte getP1() {
        return p1;
    }

    public byte getP2() {
        return p2;
    }

    public int getLc() {
        return lc;
    }

    public byte[] getDataIn() {
        return dataIn;
    }

    public void setDataIn(byte[] dataIn) {
        this.dataIn = dataIn;
    }

    public int getLe() {
        return le;
    }

    public void setLe(int le) {
        this.le = le;
    }

    public byte[] getDataOut() {
        return dataOut;
    }

    public void setDataOut(byte[] dataOut) {
        this.dataOut = dataOut;
    }

    public int getDataOutLen() {
        return dataOutLen;
    }

    public void setDataOutLen(int dataOutLen) {
        this.dataOutLen = dataOutLen;
    }

    public byte getSwa() {
        return swa;
    }

    public void setSwa(byte swa) {
        this.swa = swa;
    }

    public byte getSwb() {
        return swb;
    }

    public void setSwb(byte swb) {
        this.swb = swb;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }
}
