/*
 * Checks a serial number against its trailing Luhn-style check digit, and separately stores a
 * serial number encrypted on disk. After the encrypted write closes, its hash is recorded in
 * preferences. The two methods share no state.
 */
package com.torrovik.cardterminal.hal.util;

import android.content.Context;

import com.torrovik.common.Files;
import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.dexprotector.loader.IntegrityFailureHandler;
import com.sdk.common.rkl.HashSum;
import com.sdk.common.rkl.KeyStoreEncrypter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.bouncycastle.crypto.io.CipherOutputStream;

public class VSNUtils {

    public static boolean isNotValidVSN(String sn) {

        // A single character has no payload to check, so it counts as invalid; a null argument
        // throws here.
        if (sn.isEmpty() || sn.length() <= 1) {
            return true;
        }

        String serialNumberUnique = sn.substring(0, sn.length() - 1);
        // The last character must be a digit, or Byte.parseByte throws NumberFormatException.
        byte num = Byte.parseByte(String.valueOf(sn.toCharArray()[sn.length() - 1]));

        int sum = 0;
        // Non-digit characters in the payload are dropped before summing.
        serialNumberUnique = serialNumberUnique.replaceAll("[^\\d]", "");
        char[] chars = serialNumberUnique.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            // Both branches double the rightmost payload digit and every second digit to its left,
            // whatever the parity of the length.
            if (serialNumberUnique.length() % 2 == 0) {
                if (i % 2 == 1) {
                    byte b = Byte.parseByte(String.valueOf(chars[i]));
                    b = (byte) (b << 1);
                    sum += b > 9 ? b - 9 : b;
                } else {
                    sum += Byte.parseByte(String.valueOf(chars[i]));
                }
            } else {
                if (i % 2 == 0) {
                    byte b = Byte.parseByte(String.valueOf(chars[i]));
                    b = (byte) (b << 1);
                    sum += b > 9 ? b - 9 : b;
                } else {
                    sum += Byte.parseByte(String.valueOf(chars[i]));
                }
            }
        }

        // For "79927398713" the payload 7992739871 sums to 67; 67 * 9 = 603, and 603 % 10 = 3
        // matches the last digit, so the method returns false.
        byte checkSum = (byte)(sum * 9 % 10);

        return checkSum != num;
    }

    public static void saveVSN(Context context, String vsn) {

        CipherOutputStream outputStream = null;
        FileOutputStream fileStream = null;
        try {
            File file = new File(FilesUtils.getConffilesDir(context), Files.Name.CONF_FILE_VSN.fileName());
            // In the normal case exists() or createNewFile() is true, so the file is opened,
            // truncated and rewritten.
            if (file.exists() || file.createNewFile() || file.length() == 0) {
                fileStream = new FileOutputStream(file);
                outputStream = new CipherOutputStream(
                        fileStream,
                        KeyStoreEncrypter.getInstance().encryptCipher());
                outputStream.write(vsn.getBytes());
            }
        } catch (Exception e) {
            // Any exception, including one from cipher setup or the write, reaches the integrity
            // handler before the trace is printed.
            new IntegrityFailureHandler().handle(8, (byte) -128);
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();

                    // The hash is saved only after the cipher stream closes without an
                    // IOException. If only the plain file stream was opened, it is closed and
                    // nothing is recorded.
                    HashSum.Preferences.save(context, HashSum.Key.VSN, HashSum.calculate(vsn));
                } else if (fileStream != null) {
                    fileStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
