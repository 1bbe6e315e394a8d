/*
 * Takes a PEM blob and, if it holds an encrypted key pair, decrypts it with a fixed passphrase and
 * re-encodes the private key as an unencrypted "PRIVATE KEY" PEM. That text is split into lines,
 * and a symmetric key from NativeBridge is stored in crypto-device slot 1. Each line is then
 * encrypted with that slot, and the results are written as hex lines to the generic key file. A
 * failure at any of these stages prints a trace and stops before anything is written.
 */
package com.torrovik.cardterminal.service;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.cardterminal.hal.BaseTap2PhoneCryptoDevice;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.Files;
import com.torrovik.common.NativeBridge;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.bc.BcPEMDecryptorProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

class CAKeySaver {

    /**
     * Passphrase handed to the decryptor provider for the incoming encrypted key pair.
     */
    private String pbe = "PEM_PASSPHRASE_PLACEHOLDER";
    /**
     * PEM label for the re-encoded key; the bytes under it are the PrivateKeyInfo encoding.
     */
    private String pemType = "PRIVATE KEY";

    void save(Context context, byte[] result) {
        ByteArrayOutputStream outputStream = null;
        ByteArrayInputStream inputStream = null;
        PEMParser pemParser = null;
        PemWriter pemWriter = null;

        try {
            inputStream = new ByteArrayInputStream(result);
            pemParser = new PEMParser(new InputStreamReader(inputStream));
            // Only the first PEM object in the input is read.
            Object object = pemParser.readObject();
            PEMDecryptorProvider decProv = new BcPEMDecryptorProvider(pbe.toCharArray());

            // Any other result, such as an unencrypted key pair or null when no PEM object is
            // found, is ignored and nothing is saved.
            if (object instanceof PEMEncryptedKeyPair) {
                outputStream = new ByteArrayOutputStream();

                PEMKeyPair pemKeyPair = ((PEMEncryptedKeyPair) object).decryptKeyPair(decProv);
                PemObject pemObject = new PemObject(pemType, pemKeyPair.getPrivateKeyInfo().getEncoded());
                pemWriter = new PemWriter(new OutputStreamWriter(outputStream));

                pemWriter.writeObject(pemObject);
                // The writer must be flushed before toByteArray, or buffered characters would be
                // missing from keyBytes.
                pemWriter.flush();
                outputStream.flush();

                byte[] keyBytes = outputStream.toByteArray();

                savePrivateKey(context, keyBytes);
            }
        } catch (IOException e) {
            // IOException from parsing or decryption is printed and swallowed, so the caller gets
            // no signal that nothing was saved.
            e.printStackTrace();
        } finally {
            // Each close has its own try, so one failing close does not skip the others.
            if (pemParser != null) {
                try {
                    pemParser.close();
                } catch (IOException e) {
                }
            }

            if (pemWriter != null) {
                try {
                    pemWriter.close();
                } catch (IOException e) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void savePrivateKey(Context context, byte[] data) {

        // Splitting on 0x0A gives one token per PEM line. If the PEM text ends with a line break,
        // the last token is empty and is encrypted too.
        final List<byte[]> splitted = tokens(data, new byte[]{0x0A});
        // For a one-byte delimiter, tokens always adds a final entry, so this holds for any input.
        if (splitted.size() > 0) {

            // The key is stored in slot 1 before encryption uses slot 1. If storing fails,
            // nothing is encrypted or written.
            byte[] symmetricKey = new NativeBridge().getBytes();
            try {
                ((BaseTap2PhoneCryptoDevice)AbstractTerminal.getInstance().getCryptoDevice())
                    .saveSymmetricKey(symmetricKey, 1);
            } catch (CryptoDeviceException e) {
                e.printStackTrace();
                return;
            }

            final StringBuilder encryptedHex = new StringBuilder();

            try {
                // A one-element array serves as a counter that the anonymous callback can update.
                final int[] i = new int[]{0};
                ((BaseTap2PhoneCryptoDevice) AbstractTerminal.getInstance().getCryptoDevice())
                        .encryptDataBySymmetricKey(new BaseKeystoreEncrypter.DataCallback() {
                            @Override
                            public byte[] dataForPrepare() throws IOException {
                                // Hands out the lines in order, one per call.
                                byte[] result = splitted.get(i[0]);
                                i[0]++;
                                return result;
                            }

                            @Override
                            public boolean cancelled() {
                                // Reports true once every line has been handed out.
                                return i[0] >= splitted.size();
                            }

                            @Override
                            public void preparedData(byte[] data) {
                                // Each encrypted chunk becomes one hex line, so the output has the
                                // same line structure as the PEM input.
                                encryptedHex.append(ByteUtils.bytesToHexString(data)).append("\n");
                            }
                        }, 1);
            } catch (CryptoDeviceException e) {
                e.printStackTrace();
                return;
            }

            // This runs only if encryption did not fail, so the existing file is kept otherwise.
            saveToFile(context, encryptedHex.toString());
        }
    }

    // Splits the array at every occurrence of the delimiter sequence.
    private List<byte[]> tokens(byte[] array, byte[] delimiter) {
        // With delimiter 0x0A, the input "AB\nCD\n" yields "AB", "CD" and an empty array; input
        // without the delimiter yields one copy of the whole array.
        List<byte[]> byteArrays = new LinkedList<byte[]>();
        // An empty delimiter yields an empty list.
        if (delimiter.length == 0) {
            return byteArrays;
        }
        int begin = 0;

        outer:
        for (int i = 0; i < array.length - delimiter.length + 1; i++) {
            for (int j = 0; j < delimiter.length; j++) {
                if (array[i + j] != delimiter[j]) {
                    continue outer;
                }
            }

            byteArrays.add(Arrays.copyOfRange(array, begin, i));
            // The next token starts after the delimiter, so delimiter bytes never appear in any
            // token.
            begin = i + delimiter.length;
        }

        byteArrays.add(Arrays.copyOfRange(array, begin, array.length));
        return byteArrays;
    }

    private boolean saveToFile(Context context, String data) {
        // Returns false when no writer can be obtained or the write fails, and true otherwise.
        FileWriter fileWriter = FilesUtils.getFileWriter(context, "rkl", Files.Name.GENERIC_KEY, false);
        if (fileWriter == null) {
            return false;
        }
        try {
            fileWriter.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }
}
