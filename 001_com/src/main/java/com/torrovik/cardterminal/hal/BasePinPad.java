package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

public interface BasePinPad {

	interface OpenPortCallback {

		void onOpen(boolean success) throws Exception;
	}

	/**
	 * These plain int codes are what setWorkingPinpad accepts and getWorkingPinpad returns. Being
	 * ints, any other value still compiles.
	 */
	int INTERNAL_PINPAD = 0;
	int EXTERNAL_PINPAD = 1;

	/**
	 * The outcome is delivered through the callback's success flag. onOpen may itself throw
	 * Exception, so implementations must deal with that.
	 */
	void open(OpenPortCallback openPortCallback) throws CryptoDeviceException;
	
	boolean isConnected();
	
	BaseCryptoDevice getCryptoDevice();
	
	BaseCardReader getCardReader();
	
	BaseBuzzer getBuzzer();
	
	BaseLED getLed();
	
	BaseCustomerScreen getCustomerScreen();
	
	boolean getLastExternalPinpadStatus();
	
	/**
	 * Check if external pinpad is connected.
	 *
	 * @return status - external pin pad state
	 */
	boolean checkIfExternalPinpadConnected();
	
	/**
	 * Switch working pin pad to external pin pad.
	 *
	 * @return status - true if successfully switched
	 */
	boolean switchToExternalPinpad();
	
	/**
	 * Switch working pin pad to internal pin pad.
	 *
	 * @return status - true if successfully switched
	 */
	boolean switchToInternalPinpad();
	
	String getExternalPinpadSerialNumber();
	
	String getExternalPinpadVersion();
	
	String getExternalPinpadModel();

	/**
	 * Set working pinpad by {@link #INTERNAL_PINPAD} or  {@link #EXTERNAL_PINPAD}
	 * @param _pinpad - INTERNAL_PINPAD or EXTERNAL_PINPAD
	 */
	void setWorkingPinpad(int _pinpad);
	
	/**
	 * Get selected pinpad {@link #INTERNAL_PINPAD} {@link #EXTERNAL_PINPAD}
	 *
	 * @return currently selected pin-pad
	 */
	int getWorkingPinpad();
	
	
}
