package com.ex.utils;

/**
 * One line of the pinpad's idle screen: text bytes, row, column and display attribute.
 */
public class PinpadFace {

	private byte[] scrBuf;
	private int row;
	private int col;
	private int atr;

	public byte[] getScrBuf() {
		return scrBuf;
	}

	public void setScrBuf(byte[] scrBuf) {
		this.scrBuf = scrBuf;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public int getAtr() {
		return atr;
	}

	public void setAtr(int atr) {
		this.atr = atr;
	}
}
