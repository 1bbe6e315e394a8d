/*
 * Adapts a USB-attached pinpad to the BasePinPad interface. open loads the native pinpad library
 * and hands connection setup to SerialComm, which reports the outcome through the caller's
 * callback. The status, serial-number and version queries go through PinpadApi and treat a return
 * of 0 as success. The card reader, LED, buzzer and customer screen are created once per instance
 * and returned by the getters. Version output is a packed tag/length/value buffer that parseRawOut
 * turns into a map.
 */
package com.p30;

import android.content.Context;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.BaseCustomerScreen;
import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.cardterminal.hal.BasePinPad;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.Preferences;
import com.torrovik.utils.logger.Logger;
import com.ex.trans.api.PinpadApi;
import com.ex.utils.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class PinPadP30 implements BasePinPad {

    private static final String TAG = PinPadP30.class.getCanonicalName();

    private final CardReader cardReader = new CardReader();
    private final CryptoDevice cryptoDevice;
    private final LED led = new LED();
    private final Buzzer buzzer = new Buzzer();
    private final CustomerScreen customerScreen = new CustomerScreen();
    private final Context context;


    /**
     * The crypto device receives the same customerScreen instance that getCustomerScreen returns.
     * Field initializers run before this constructor body, so customerScreen is already set when
     * it is passed here.
     */
    public PinPadP30(BaseCryptoDevice baseCryptoDevice, Preferences preferences, Context context) {
        this.cryptoDevice = new CryptoDevice(baseCryptoDevice, preferences, customerScreen);
        this.context = context;
    }

    /**
     * Success or failure of the USB connection comes back through openPortCallback, possibly later
     * if USB permission has to be requested. An exception thrown during setup becomes
     * CANT_OPEN_PIN_PAD.
     */
    @Override
    public synchronized void open(OpenPortCallback openPortCallback) throws CryptoDeviceException {
        try {
            System.loadLibrary("ExPinpadCore");
            SerialComm.initUsbSerial(0, context, openPortCallback);
        } catch (Exception e) {
            throw new CryptoDeviceException(CryptoDeviceErrors.CANT_OPEN_PIN_PAD);
        }
    }

    @Override
    public synchronized boolean isConnected() {
        // True only when the API returns 0; any other code counts as disconnected.
        int ret = PinpadApi.PPCheckState_Api(150);
        Logger.instance().i(TAG, "Check connected = " + ret);
        return (ret == 0);
    }

    @Override
    public BaseCryptoDevice getCryptoDevice() {
        return cryptoDevice;
    }

    @Override
    public BaseCardReader getCardReader() {
        return this.cardReader;
    }

    @Override
    public BaseBuzzer getBuzzer() {
        return this.buzzer;
    }

    @Override
    public BaseLED getLed() {
        return this.led;
    }

    @Override
    public BaseCustomerScreen getCustomerScreen() {
        return this.customerScreen;
    }

    /**
     * setWorkingPinpad and the five methods after it return constants or do nothing, without
     * reaching the device.
     */
    @Override
    public void setWorkingPinpad(int pinpad) {

    }

    @Override
    public int getWorkingPinpad() {
        return 1;
    }

    @Override
    public boolean getLastExternalPinpadStatus() {
        return false;
    }

    @Override
    public boolean checkIfExternalPinpadConnected() {
        return true;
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

        byte[] sn = new byte[100];
        int result = PinpadApi.PPReadPinPadSn_Api(sn);
        if (result == 0) {
            // trim drops the zero padding after the serial as well as spaces, because String.trim
            // removes every character up to U+0020.
            return new String(sn, StandardCharsets.US_ASCII).trim();
        } else {
            Logger.instance().w(TAG, "Get pinpad serial number failed with error = " + result);
            return "Unknown";
        }
    }

    @Override
    public String getExternalPinpadVersion() {
        String PINPAD_APPVER = "PINPAD_APPVER";

        byte[] lpOut = new byte[100];
        byte[] versionNum = new byte[10];
        int result = PinpadApi.PPGetVersion_Api(lpOut, versionNum);
        // When the call succeeds but the map has no PINPAD_APPVER entry, control also reaches the
        // warning below, which then logs error 0.
        if (result == 0) {
            HashMap<String, String> map = parseRawOut(lpOut);
            if (map.containsKey(PINPAD_APPVER)) {
                return map.get(PINPAD_APPVER);
            }
        }
        Logger.instance().w(TAG, "Get pinpad version failed with error = " + result);
        return "Unknown";
    }

    @Override
    public String getExternalPinpadModel() {
        return "P30";
    }

    private boolean availableBytesEnough(int requested, int actual) {
        return requested <= actual;
    }

    // Parses records of a 20-byte tag, a 1-byte length and the value, until a zero byte or the end.
    private HashMap<String, String> parseRawOut(byte[] lpOut) {
        int TAG_SIZE = 20;
        int LENGTH_SIZE = 1;
        HashMap<String, String> result = new HashMap<>();
        // Example: a length byte of 5 at offset 20 puts the value at offsets 21 to 25 and the next
        // record at 26. Each bound check stops parsing rather than reading past the buffer, and
        // records already parsed are kept.
        for (int i = 0; i < lpOut.length; ) {
            if (lpOut[i] == 0) {
                break;
            }

            if (!availableBytesEnough(i + TAG_SIZE + LENGTH_SIZE, lpOut.length)) {
                break;
            }

            String tag = ByteUtils.subBytesToString(lpOut, i, TAG_SIZE).trim();

            int length = lpOut[i + TAG_SIZE];
            if (!availableBytesEnough(i + TAG_SIZE + LENGTH_SIZE + length, lpOut.length)) {
                break;
            }
            // A later record with the same tag overwrites the earlier value.
            result.put(tag, ByteUtils.subBytesToString(lpOut, i + TAG_SIZE + LENGTH_SIZE, length).trim());
            i += TAG_SIZE + LENGTH_SIZE + length;
        }
        return result;
    }
}
