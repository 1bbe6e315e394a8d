/*
 * Stands in where no PIN pad exists. open does nothing and isConnected is false. Every device
 * getter returns null, and the external-pinpad queries answer false or an empty string.
 * setWorkingPinpad is ignored, so getWorkingPinpad always reports 0.
 */
package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/**
 * Pseudo-implementation of the module for entering PIN code and installing PIN keys.
 */
public class PinPadEmpty implements BasePinPad {

    @Override
    public void open(OpenPortCallback callback) throws CryptoDeviceException {
        // Do nothing
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public BaseCryptoDevice getCryptoDevice() {
        // Callers must handle null from this and every other device getter here.
        return null;
    }

    @Override
    public BaseCardReader getCardReader() {
        return null;
    }

    @Override
    public BaseBuzzer getBuzzer() {
        return null;
    }

    @Override
    public BaseLED getLed() {
        return null;
    }

    @Override
    public BaseCustomerScreen getCustomerScreen() {
        return null;
    }

    @Override
    public boolean getLastExternalPinpadStatus() {
        return false;
    }

    @Override
    public boolean checkIfExternalPinpadConnected() {
        return false;
    }

    @Override
    public boolean switchToExternalPinpad() {
        return false;
    }

    @Override
    public boolean switchToInternalPinpad() {
        return false;
    }

    @Override
    public String getExternalPinpadSerialNumber() {
        return "";
    }

    @Override
    public String getExternalPinpadVersion() {
        return "";
    }

    @Override
    public String getExternalPinpadModel() {
        return "";
    }

    @Override
    public void setWorkingPinpad(int workingPinpad) {
        // Do nothing
    }

    @Override
    public int getWorkingPinpad() {
        return 0;
    }

}
