/*
 * Holds shared codes and CurAppDir, which SystemInit_Api overwrites at run time with the trimmed
 * app directory.
 */
package com.ex.trans.api.constants;

public class GlobalConstants {

	public static final int OK = 0;
	
	public static final int PIN_PED = 0;
	public static final int PIN_PP = 1;
	
	/************************************* 路径 *********************************/
	public static String CurAppDir = "";
}
