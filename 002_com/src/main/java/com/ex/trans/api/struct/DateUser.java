package com.ex.trans.api.struct;

/**
 * Pinpad date: year, month, day and day of week.
 */
public class DateUser {

	private short year;
	private byte mon;
	private byte day;
	private byte dow;

	public short getYear() {
		return year;
	}

	public void setYear(short year) {
		this.year = year;
	}

	public byte getMon() {
		return mon;
	}

	public void setMon(byte mon) {
		this.mon = mon;
	}

	public byte getDay() {
		return day;
	}

	public void setDay(byte day) {
		this.day = day;
	}

	public byte getDow() {
		return dow;
	}

	public void setDow(byte dow) {
		this.dow = dow;
	}
}
