package com.ex.base.interfaces;

public interface ISystemOper {
	/**
	 * 输出结果
	 * 
	 * @param result
	 *            结果
	 * @param waitTime
	 *            以秒为单位的倒计时
	 */
	public void updateAndroidResult(String result, int waitTime);
}
