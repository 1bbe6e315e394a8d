package com.torrovik.cardterminal.hal.tap2phone;

import android.content.Context;

import com.torrovik.cardterminal.crypto.X919MACCalculator;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.exception.AndroidKeyStoreException;
import com.sdk.common.services.aria.NativeBridge;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

/**
 * 3DES (DES_112) implementation.
 */
public class CryptoDevice3DES extends AndroidCryptoDevice {

    public CryptoDevice3DES(Context context) {
        super(context);
    }

    @Override
    byte[] calculateKLK(byte[] key) {
        // KLK is the 16 bytes starting at offset 4 of the key
        byte[] result = new byte[16];
        // The key must be at least 20 bytes; bytes 4 to 19 form the KLK.
        System.arraycopy(key, 4, result, 0, 16);
        return result;
    }

    @Override
    public String algorithmName() {
        return "DES_112";
    }

    @Override
    byte[] calculateMAC(byte[] key, byte[] data) throws CryptoDeviceException {
        return X919MACCalculator.calculateMAC(key, data);
    }

    @Override
    byte[] emptyBytes() {
        // One zero block of the 8-byte DES block size.
        return new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    }

    @Override
    byte[] symmetricKey(String secretKey) throws GeneralSecurityException {
        byte[] key = new byte[0];
        try {
            key = transformKey(ByteUtils.hexStringToByteArray(secretKey), Mode.DECRYPT);
        } catch (AndroidKeyStoreException e) {
            // Key not available in the Android keystore
            new NativeBridge().writeValue(13, (byte) 0x80);
            Logger.instance().d("TOKEN__KS", "get3DESKey");
            e.printStackTrace();
            throw new GeneralSecurityException(e);
        }

        // Null is returned only when transformKey itself yields null.
        if (key == null) return null;

        // Get the first 128 bits.
        // Then append the first 64 bits of the key again to complete 192 bits.
        byte[] keyABA = new byte[24];
        // Needs at least 16 key bytes; the result is K1|K2|K1, 24 bytes as DESede takes.
        System.arraycopy(key, 0, keyABA, 0, 16);
        System.arraycopy(key, 0, keyABA, 16, 8);

        return keyABA;
    }

    @Override
    BlockCipher cryptEngine() {
        return new DESedeEngine();
    }

    @Override
    BufferedBlockCipher cipherBlockBuffered() {
        return new BufferedBlockCipher(cryptEngine());
    }

    @Override
    BufferedBlockCipher cipherBlockBufferedPadded() {
        return new PaddedBufferedBlockCipher(cryptEngine());
    }

    /**
     * ISO 9564 format 0 PIN block, encrypted with the PIN key.
     */
    @Override
    byte[] createPinblock(String pan) throws GeneralSecurityException {
        // Twelve rightmost PAN digits without the check digit, after four zeros;
        // "4111111111111111" gives "0000111111111111". PANs under 13 digits throw.
        String partPan = "0000" + pan.substring(pan.length() - 12 - 1, pan.length() - 1);
        byte[] partPanArray = ByteUtils.hexStringToByteArray(partPan);
        byte[] partPinArray = createPartPin();

        byte[] xorBytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            xorBytes[i] = (byte) (partPinArray[i] ^ partPanArray[i]);
        }

        // Overwrite the clear PIN and PAN blocks
        rnd.nextBytes(partPanArray);
        rnd.nextBytes(partPinArray);

        byte[] pinBlock = ByteUtils.hexStringToByteArray(encrypt(xorBytes, getSPINKeyStr(), true));

        return pinBlock;
    }

    /**
     * Byte 0 holds the PIN length as a binary value (0x04-0x0C), the PIN digits follow from byte 1, one nibble each,
     * and the remaining nibbles stay 0xF.
     */
    private byte[] createPartPin() {
        byte[] partPinArray = new byte[8];
        Arrays.fill(partPinArray, (byte) 0xFF); // Fill with 'F' characters
        partPinArray[0] = (byte) pinLength;
        for (int i = 0; i < pinLength; i++) {
            // Digits 1, 2, 3, 4 give the bytes 0x12, 0x34 after the length.
            int shift = i % 2 == 0 ? 4 : 0;
            partPinArray[1 + i / 2] &= (byte) ~(0x0F << shift);
            partPinArray[1 + i / 2] |= (byte) (pinDigits.get(i).byteValue() << shift);
        }

        return partPinArray;
    }
}
