/*
 * Sounds error and success beeps through the injected BasicOptV2 service; the two calls differ
 * only in duration, 1000 ms versus 300 ms.
 */
package com.torrovik.cardterminal.hal;

import android.os.RemoteException;
import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;

public class Buzzer implements BaseBuzzer {
	
	private static final String TAG = Buzzer.class.getCanonicalName();

	private static final int BEEP_ERROR_DURATION_MS = 1000;
	private static final int BEEP_OK_DURATION_MS = 300;

	private BasicOptV2 basicOptV2;
	
	public Buzzer(BasicOptV2 basicOptV2) {
		this.basicOptV2 = basicOptV2;
	}
	
	@Override
	public void beepError() {
		try {
			basicOptV2.buzzerOnDevice(1, 3000, BEEP_ERROR_DURATION_MS, 0);
		} catch (RemoteException e) {
			Logger.instance().e(TAG, "Error beepError: " + Log.getStackTraceString(e));
		}
	}
	
	@Override
	public void beepSuccess() {
		try {
			basicOptV2.buzzerOnDevice(1, 3000, BEEP_OK_DURATION_MS, 0);
		} catch (RemoteException e) {
			Logger.instance().e(TAG, "Error beepSuccess: " + Log.getStackTraceString(e));
		}
	}
}
