/*
 * Computes an 8-byte MAC over a message with a 16-byte key split into two DES halves. The message
 * is zero-padded to whole blocks and CBC-encrypted with the left half from a zero IV. The last
 * ciphertext block is then decrypted with the right half and encrypted again with the left half. A
 * missing key or message, or any failure inside the cipher steps, is reported as a
 * CryptoDeviceException.
 */
package com.torrovik.cardterminal.crypto;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class X919MACCalculator {

    private X919MACCalculator() {}

    public static byte[] calculateMAC(byte[] smacKey, byte[] message) throws CryptoDeviceException {
        if ((smacKey == null) || (smacKey.length == 0)) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SMAC);
        }
        if (message == null) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }
        // Only the first 16 bytes of the key are used: bytes 0-7 key both outer encryptions and
        // bytes 8-15 key the middle decryption.
        byte[] leftKey = Arrays.copyOf(smacKey, 8);
        byte[] rightKey = Arrays.copyOfRange(smacKey, 8, 16);
        BufferedBlockCipher desCipher1 = null;
        BufferedBlockCipher desCipher2 = null;
        byte[] result;
        try {
            byte[] data = addZeroPadding(message);
            desCipher1 = new BufferedBlockCipher(new CBCBlockCipher((new DESEngine())));
            CipherParameters desKey1 = new KeyParameter(leftKey);
            byte[] zeroIV = new byte[8];
            desCipher1.init(true, new ParametersWithIV(desKey1, zeroIV));

            desCipher2 = new BufferedBlockCipher(new CBCBlockCipher((new DESEngine())));
            CipherParameters desKey2 = new KeyParameter(rightKey);
            // desCipher2 gets no IV, so its CBC chain starts from zeros and decrypting the single
            // block amounts to plain DES decryption.
            desCipher2.init(false, desKey2);

            byte[] mac = cipherData(desCipher1, data);
            // Keeps only the final 8-byte ciphertext block. An empty message pads to nothing, so
            // this range starts at -8, throws, and ends as NOT_CALC_MAC.
            mac = Arrays.copyOfRange(mac, mac.length - 8, mac.length);
            mac = cipherData(desCipher2, mac);
            // desCipher1 is reused here: its doFinal in the first pass reset it to the zero IV, so
            // this single block is plain DES encryption with the left key.
            mac = cipherData(desCipher1, mac);
            result = mac;
        } catch (Exception ex) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        } finally {
            if (desCipher1 != null) {
                desCipher1.reset();
            }
            if (desCipher2 != null) {
                desCipher2.reset();
            }
        }
        return result;
    }

    private static byte[] addZeroPadding(byte[] message) {
        // Aligned input, including empty input, is returned unchanged with no extra block. For
        // example, 13 bytes get 8 - 5 = 3 zero bytes, for 16 in total.
        if (message.length % 8 == 0) {
            return message;
        }
        int paddingLen = 8 - (message.length % 8);
        byte[] paddedMessage = new byte[message.length + paddingLen];
        System.arraycopy(message, 0, paddedMessage, 0, message.length);
        return paddedMessage;
    }

    private static byte[] cipherData(BufferedBlockCipher cipher, byte[] data)
            throws Exception {
        byte[] buf = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, buf, 0);
        len += cipher.doFinal(buf, len);
        byte[] result = new byte[len];
        System.arraycopy(buf, 0, result, 0, result.length);
        return result;
    }

}
