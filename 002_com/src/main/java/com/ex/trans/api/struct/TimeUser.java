package com.ex.trans.api.struct;

/**
 * Pinpad time of day.
 */
public class TimeUser {

	private byte hour;
	private byte min;
	private byte sec;

	public byte getHour() {
		return hour;
	}

	public void setHour(byte hour) {
		this.hour = hour;
	}

	public byte getMin() {
		return min;
	}

	public void setMin(byte min) {
		this.min = min;
	}

	public byte getSec() {
		return sec;
	}

	public void setSec(byte sec) {
		this.sec = sec;
	}
}
