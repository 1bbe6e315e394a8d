/*
 * Drives a CH34x USB serial adapter through one static CH34xUARTDriver. initUartDriver must run
 * first, because every other method uses driver. OpenUartPort closes any open device, then
 * enumerates, initialises and configures it. SendDatas and RecvDatas then write and poll, and
 * receive timeouts are measured with SystemApi's timer.
 */
package com.ex.trans.api;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

public class UartOper extends Application{
	private static final String TAG = "UartOper";
	private static Context context;
	private static boolean isOpen = false; //是否打开对设备进行操作
	private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";
	public  static CH34xUARTDriver driver;
	public static int baude=38400;

	public static void initUartDriver(Context contxt){
		context = contxt;
		driver = new CH34xUARTDriver(
				(UsbManager) context.getSystemService(Context.USB_SERVICE), 
				context, ACTION_USB_PERMISSION);
	}
	/**
	 * 打开串口
	 * @param baudRate	波特率
	 * @param dataBit	数据位
	 * @param stopBit	停止位
	 * @param parity	校验位
	 * @param flowControl	流控
	 * @return		0:成功 	1:枚举设备失败	2:设备初始化失败
	 */
	public static int OpenUartPort(int baudRate, int dataBit, int stopBit, int parity,int flowControl) {
		// Closing first lets a repeat call reopen from a closed device.
		driver.CloseDevice();
		if (driver.ResumeUsbList() == false) {
			Log.i(TAG, "\ufffd\u8c78\u03b4\ufffd\ufffd\ufffd\ufffd");
			return 1;
		} else {
			if (driver.UartInit() == false) {
				Log.i(TAG, "\ufffd\u8c78\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd");
				return 2;
			}
		}
		
		driver.SetConfig(baudRate,
				(byte)dataBit
				,(byte)stopBit
				,(byte)parity
				,(byte)flowControl);
		isOpen = true;

		Log.i(TAG, "OpenUartPort");
		
		return 0;
	}
	
	/**
	 * 关闭串口
	 * @return	0:成功
	 */
	public static int CloseUartPort() {
		Log.i(TAG, "CloseUartPort");
		driver.CloseDevice();
		isOpen = false;
		
		baude=38400;
		return 0;
	}

	/**
	 * 发送数据
	 * @param data	发送的数据
	 * @param len	发送的数据长度
	 * @return	0:成功 	其他值：失败
	 */
	public static int SendDatas(byte[] data, int len) {
		int sendlen;
		sendlen = driver.WriteData(data, len);
		// A short write counts as failure, e.g. writing 10 of 12 bytes gives -1.
		if (sendlen == len)
			return 0;
		else
			return -1;
	}

	public static int RecvDatas(byte[] buf, int len, int ms) {
		int i=0;
		int templen=len;
		int TimerId=0;
		int ret=0;
		if (buf == null)
			return 0;
		if (len <= 0)
			return 0;
		TimerId = SystemApi.TimerSet_Api();// 设置超时定时器
		// Polls without pausing and returns the first positive read count, which may be less than
		// len; zero or negative reads keep the loop going. With ms 0 the check times out before
		// any read, so the result is 0.
		while (SystemApi.TimerCheck_Api(TimerId, ms) == 0) {
			ret = driver.ReadData(buf, len);
            if (ret > 0) {
            	i = ret;
				break;
			}
		}
		return i;
	}
	
}
