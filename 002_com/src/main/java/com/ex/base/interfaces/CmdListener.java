package com.ex.base.interfaces;

public interface CmdListener {
	
	/**
	 * 命令回调
	 * 
	 * @param wparam
	 * @param lparam
	 */
	public void cmdAction(int wparam, Object lparam);

}
