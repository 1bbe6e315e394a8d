package com.ex.base.interfaces;

public interface PedListener {
	/**
	 * 键盘回调
	 * 
	 * @param result
	 */
	public void processCallback(byte[] result);
}
