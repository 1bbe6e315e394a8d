/*
 * Implements the AES-256 crypto device: key extraction, AES engines with zero or default padding,
 * MAC calculation, unwrapping of the hex-encoded PIN key, and the encrypted PIN block. Both PIN
 * block builders read pinLength and pinDigits from the shared device state. Each lays out a
 * 16-byte PIN field and a 16-byte PAN field, encrypts the PIN field with AES-ECB under the PIN
 * key, XORs the result with the PAN field and encrypts again. createPinblockSTD uses plain strings
 * and arrays, while createPinblock does the same steps in HidingArray containers with HidingAES.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.content.Context;

import com.torrovik.cardterminal.crypto.MACCalculator;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.util.AES;
import com.torrovik.cardterminal.hal.util.HidingAES;
import com.torrovik.cardterminal.hal.util.HidingArray;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.exception.AndroidKeyStoreException;
import com.sdk.common.services.aria.NativeBridge;

import java.security.GeneralSecurityException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;

public class CryptoDeviceAES extends AndroidCryptoDevice {

    /**
     * aes is used only by createPinblockSTD and h_aes only by createPinblock.
     */
    AES aes = new AES(256);
    HidingAES h_aes = new HidingAES(256, rnd);

    public CryptoDeviceAES(Context context) {
        super(context);
    }

    @Override
    byte[] calculateKLK(byte[] arr) {

        // The 32-byte key starts at offset 4 of arr, so arr must hold at least 36 bytes or
        // arraycopy throws IndexOutOfBoundsException.
        byte[] res = new byte[32];
        System.arraycopy(arr, 4, res, 0, 32);
        return res;


    }

    @Override
    String algorithmName() {
        return "AES_256";
    }

    @Override
    BlockCipher cryptEngine() {
        return new AESEngine();
    }

    @Override
    BufferedBlockCipher cipherBlockBuffered() {
        // ZeroBytePadding fills the last block with zero bytes, while cipherBlockBufferedPadded
        // uses Bouncy Castle's default PKCS7 padding.
        return new PaddedBufferedBlockCipher(this.cryptEngine(), new ZeroBytePadding());
    }

    @Override
    BufferedBlockCipher cipherBlockBufferedPadded() {
        return new PaddedBufferedBlockCipher(this.cryptEngine());
    }


    @Override
    byte[] calculateMAC(byte[] key, byte[] data) throws CryptoDeviceException {
        return MACCalculator.calculateMac(key, data);
    }

    @Override
    byte[] emptyBytes() {
        return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    @Override
    byte[] symmetricKey(String sp_key) throws GeneralSecurityException {
        // If the keystore throws, a GeneralSecurityException is thrown instead of returning a key.
        byte[] key = new byte[0];
        try {
            // The stored key is a hex string. transformKey in DECRYPT mode yields the raw key
            // bytes, and a null result is passed on to the caller.
            key = transformKey(ByteUtils.hexStringToByteArray(sp_key), Mode.DECRYPT);
        } catch (AndroidKeyStoreException e) {
            new NativeBridge().writeValue(13, (byte) -128);
            Logger.instance().d("TOKEN__KS", "getAESKey");
            e.printStackTrace();
            throw new GeneralSecurityException("Keystore failed to decrypt the PIN key", e);
        }
        if (key == null)
            return null;
        return key;
    }

    byte[] createPinblockSTD(String pan) throws GeneralSecurityException {
        StringBuilder bld = new StringBuilder();
        // PIN field of 32 hex digits: PIN 1234 gives 4, 4, 1234, ten 'a', then 16 random hex
        // digits from the 8 random bytes.
        bld.append("4");
        bld.append(Integer.toHexString(pinLength));
        for (int i = 0; i < pinLength; i++)
            bld.append(pinDigits.get(i));
        for (int i = 0; i < (16 - (pinLength + 2)); i++)
            bld.append("a");

        byte[] fill = new byte[8];
        rnd.nextBytes(fill);
        bld.append(ByteUtils.bytesToHexString(fill));
        rnd.nextBytes(fill);
        byte[] pin = ByteUtils.hexStringToByteArray(bld.toString());

        int pan_len = pan.length();
        bld.setLength(0);
        // PAN field of 32 hex digits: a 10-digit PAN gives 0, two zeros, the PAN and 19 zeros; a
        // 16-digit PAN gives 4, the PAN and 15 zeros.
        if (pan_len < 12) {
            bld.append("0");
            bld.append(FILL(12 - pan_len, '0')).append(pan);
            bld.append(FILL(19, '0'));
        } else {
            bld.append(pan_len - 12);
            bld.append(pan);
            bld.append(FILL(32 - (pan_len + 1), '0'));
        }
        byte[] pandata = ByteUtils.hexStringToByteArray(bld.toString());

        Integer outLen = -1;
        // symmetricKey decrypts the PIN key afresh for each of the two encryptions.
        byte[] blk = aes.encryptECB(pin, pin.length, symmetricKey(this.getSPINKeyStr()), outLen);
        rnd.nextBytes(pin);

        byte[] xor = new byte[16];
        // The XOR of the encrypted PIN field with the PAN field is encrypted again to give the
        // final block. pin, blk, pandata and xor are each overwritten with random bytes once used.
        for (int i = 0; i < xor.length; i++)
            xor[i] = (byte) (blk[i] ^ pandata[i]);
        rnd.nextBytes(blk);
        rnd.nextBytes(pandata);

        byte[] res = aes.encryptECB(xor, xor.length, symmetricKey(this.getSPINKeyStr()), outLen);

        rnd.nextBytes(xor);
        return res;
    }

    @Override
    byte[] createPinblock(String pan) throws GeneralSecurityException {
        // Same layout as createPinblockSTD, in a 32-slot HidingArray. Every slot is set below, so
        // the random initial contents never reach the block.
        HidingArray<Character> bld = HidingArray.instance((random) -> (char) random.nextInt(256), 32).random(rnd).build();
        bld.set(0, '4');
        bld.set(1, HidingArray.HEX(pinLength));

        int pos = 2;
        for (int i = 0; i < pinLength; i++)
            bld.set(pos + i, HidingArray.HEX(pinDigits.get(i).byteValue()));

        pos += pinLength;
        for (int i = 0; i < (16 - (pinLength + 2)); i++)
            bld.set(pos + i, 'a');

        byte[] fill = new byte[16];
        // Each value is 0 to 15, so it maps to exactly one hex digit in slots 16 to 31.
        for (int i = 0; i < fill.length; i++)
            fill[i] = (byte) rnd.nextInt(16);

        pos = 16;
        for (int i = 0; i < 16; i++)
            bld.set(pos + i, HidingArray.HEX(fill[i]));

        rnd.nextBytes(fill);

        HidingArray<Byte> pin = hexStrToByteArr(bld);
        bld.muddle();


        int pan_len = pan.length();
        // Both branches write every slot 0 to 31. A 10-digit PAN puts 0 in slot 0, zeros in slots
        // 1 and 2, the PAN in slots 3 to 12 and 19 zeros from slot 13.
        if (pan_len < 12) {
            bld.set(0, '0');
            HidingArray.copy(FILL_0(12 - pan_len), 0, bld, 1, 12 - pan_len);
            // PAN digits follow the left zero padding, the block ends with 19 zeros
            pos = 13 - pan_len;
            for (int i = 0; i < pan_len; i++)
                bld.set(pos + i, pan.charAt(i));
            HidingArray.copy(FILL_0(19), 0, bld, 13, 19);
        } else {
            bld.set(0, HidingArray.HEX(pan_len - 12));
            pos = 1;
            for (int i = 0; i < pan_len; i++)
                bld.set(pos + i, pan.charAt(i));

            HidingArray.copy(FILL_0(32 - (pan_len + 1)), 0, bld, pos + pan_len, 32 - (pan_len + 1));
        }
        HidingArray<Byte> pandata = hexStrToByteArr(bld);
        bld.muddle();

        Integer outLen = -1;
        byte[] blk = h_aes.encryptECB(pin, pin.size(), symmetricKey(this.getSPINKeyStr()), outLen);
        pin.muddle();

        HidingArray<Byte> xor = HidingArray.instance((random) -> (byte) random.nextInt(256), 16).random(rnd).build();
        for (int i = 0; i < 16; i++)
            xor.set(i, (byte) (blk[i] ^ pandata.get(i)));
        rnd.nextBytes(blk);
        pandata.muddle();

        byte[] res = h_aes.encryptECB(xor, xor.size(), symmetricKey(this.getSPINKeyStr()), outLen);

        xor.muddle();
        return res;
    }

    private static String FILL(int size, char symbol) {
        StringBuilder bld = new StringBuilder();
        for (int i = 0; i < size; i++)
            bld.append(symbol);
        return bld.toString();
    }

    private static HidingArray<Character> FILL_0(int size) {
        HidingArray<Character> bld = HidingArray.instance((random) -> (char) random.nextInt(256), size).random(rnd).build();
        for (int i = 0; i < size; i++)
            bld.set(i, '0');
        return bld;
    }

    private static HidingArray<Byte> hexStrToByteArr(HidingArray<Character> s) {
        int len = s.size();
        HidingArray<Byte> data = HidingArray.instance((random) -> (byte) random.nextInt(256), len / 2).random(rnd).build();
        // Two hex characters make one byte, high nibble first, so 32 characters give 16 bytes; s
        // must hold an even count.
        for (int i = 0; i < len; i += 2) {
            data.set(i / 2,
                    (byte) ((Character.digit(s.get(i), 16) << 4)
                            + Character.digit(s.get(i + 1), 16)));
        }
        return data;
    }


}
