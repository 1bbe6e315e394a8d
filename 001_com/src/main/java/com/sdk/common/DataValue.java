/*
 * Wraps a byte array built from a string and changes it in place through chained calls. Each
 * transform returns this, so for example new DataValue(s).encrypt().base64() pads to 8 bytes,
 * encrypts with the terminal's crypto device and Base64-encodes, and getValue then returns the
 * final bytes.
 */
package com.sdk.common;

import android.util.Base64;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class DataValue {
    private final static String TAG = DataValue.class.getCanonicalName();
    private byte[] value;

    public DataValue(String value){
        // Uses the platform default charset; the string must be non-null.
        this.value = value.getBytes();
    }

    public boolean isEmpty(){
        return value == null || value.length == 0;
    }

    /**
     * Pads to a multiple of 8 with zero bytes, despite the method name.
     */
    public DataValue addPaddingForBase64(){
        return addPadding(8, (byte) 0);
    }

    public DataValue addPaddingForBase64(byte paddingValue){
        return addPadding(8, paddingValue);
    }

    /**
     * For example, 13 bytes with multiple 8 gives 13 % 8 = 5, so 3 padding bytes make 16. A length
     * already divisible by the multiple, including zero, is left as is.
     */
    public DataValue addPadding(int multiple, byte paddingValue){
        ByteArrayOutputStream bytesDataBuilder = new ByteArrayOutputStream();
        try {
            bytesDataBuilder.write(this.value);

            if (bytesDataBuilder.size() % multiple != 0){
                int paddingLength = multiple - (bytesDataBuilder.size() % multiple);
                byte[] padding = new byte[paddingLength];
                Arrays.fill(padding, paddingValue);
                bytesDataBuilder.write(padding);
            }

            this.value = bytesDataBuilder.toByteArray();
        } catch (IOException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }

        return this;
    }

    public DataValue encrypt() throws CryptoDeviceException {
        // addPadding also changes this object's value before the crypto device replaces it with
        // the encrypted bytes.
        this.value = AbstractTerminal.getInstance().getCryptoDevice().encryptData(addPadding(8, (byte) 0).value);
        return this;
    }

    public byte[] getValue(){
        return this.value;
    }

    public DataValue base64(){
        // NO_WRAP keeps the output on a single line with no newlines.
        this.value = Base64.encode(this.value, Base64.NO_WRAP);
        return this;
    }
}
