/*
 * Copies bundled asset directories into the app's private files directory: certificates go into
 * "rkl" and config files into "conffiles". Each asset not already present takes one of two paths.
 * Generic certificates are read as lines, encrypted through KeyStoreEncrypter's callback and
 * stored as hex lines, and a hash of the plain text is saved to preferences. Other files are
 * streamed, and encrypted unless listed in notEncryptFiles. The first failing file ends the run
 * with false, and files written before it stay in place.
 */
package com.sdk.common.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.common.Files;
import com.torrovik.common.utils.ByteUtils;
import com.sdk.common.rkl.HashSum;
import com.sdk.common.rkl.KeyStoreEncrypter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.bouncycastle.crypto.io.CipherOutputStream;

public class AssetsUtils {

    /**
     * Returns false if the asset list can't be read, the directory can't be made, or any file
     * fails to copy.
     */
    public static boolean copyCertsToTerminal(Context context) {
        return copyFilesToTerminal(context, "cert", "rkl");
    }

    /**
     * The result is dropped, so a failure here shows only in printed stack traces.
     */
    public static void copyConfFilesToTerminal(Context context) {
        copyFilesToTerminal(context, "conffiles", "conffiles");
    }

    private static boolean copyFilesToTerminal(Context context, String assetsDir, String destDir) {
        AssetManager assetManager = context.getAssets();
        String[] assetsFiles;

        try {
            assetsFiles = assetManager.list(assetsDir);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // mkdir creates just one level, which is enough because getFilesDir returns an existing
        // directory.
        File destFilesDir = new File(context.getFilesDir(), destDir);

        if (!destFilesDir.exists() && !destFilesDir.mkdir()) {
            return false;
        }

        for (String assetsFileName : assetsFiles) {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            File outFile = new File(destFilesDir, assetsFileName);

            // The output file exists once it is opened; a copy that stops on an IO error removes it
            // so a later run tries again.
            if (outFile.exists()) {
                continue;
            }

            try {
                inputStream = assetManager.open(assetsDir + "/" + assetsFileName);
                outputStream = new FileOutputStream(outFile);

                // The lookup by output file name decides whether the file takes the generic
                // certificate path; every other name goes to copyFile.
                Files.Name fileName = Files.Name.lookupByFileName(outFile.getName());

                if (isGenericCert(fileName)) {
                    final String[] certificate = readCertificateByLines(inputStream);
                    // Single-element arrays let the anonymous callback advance the line index and
                    // record a write error, since captured locals must be effectively final.
                    final int[] index = new int[]{0};
                    final IOException[] writeError = new IOException[1];

                    final OutputStream finalOutputStream = outputStream;
                    try {
                        KeyStoreEncrypter.getInstance()
                                .encrypt(new BaseKeystoreEncrypter.DataCallback() {
                                    @Override
                                    public byte[] dataForPrepare() throws IOException {
                                        // Each call hands out the next certificate line as bytes.
                                        // cancelled reports true once the index has passed the
                                        // last line; for example, with 3 lines it turns true after
                                        // the third call.
                                        byte[] ress = certificate[index[0]].getBytes();
                                        index[0]++;
                                        return ress;
                                    }

                                    @Override
                                    public boolean cancelled() {
                                        boolean cancelled = index[0] >= certificate.length;
                                        return cancelled;
                                    }

                                    @Override
                                    public void preparedData(byte[] data) {
                                        // preparedData can't throw IOException, so a write error
                                        // is stored and rethrown after encrypt returns, which
                                        // sends the file down the delete path.
                                        try {
                                            finalOutputStream.write(
                                                    ByteUtils.bytesToHexString(data).getBytes());
                                            finalOutputStream.write('\n');
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            writeError[0] = e;
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any encrypter failure becomes an IOException, so the outer handler
                        // deletes the partial file and returns false.
                        throw new IOException(e);
                    }
                    if (writeError[0] != null) {
                        throw writeError[0];
                    }
                    // The hash is taken over the plain lines, not the encrypted output, and only
                    // after the file has been written without error.
                    saveGenericCertHashSum(context, outFile.getName(), certificate);
                } else {
                    copyFile(inputStream, outputStream, outFile.getName());
                }
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // Returning here skips every remaining asset in the directory.
                outFile.delete();
                return false;
            } finally {
                // Each stream is closed in its own try, so a failure closing the input still lets
                // the output close.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }


    /**
     * Rebuilds the text as each line followed by "\n"; for example, ["ab", "cd"] gives "ab\ncd\n".
     * The hash is stored under a key picked by a substring of the file name, and a name matching
     * none of the three stores nothing.
     */
    private static void saveGenericCertHashSum(Context context, String fileName, String[] certificate) {
        StringBuilder data = new StringBuilder();

        for (String line : certificate) {
            data.append(line).append("\n");
        }


        HashSum.Key key;

        if (fileName.contains("generic_root_cert")) {
            key = HashSum.Key.ROOT_GENERIC_CERT;
        } else if (fileName.contains("generic_cad_cert")) {
            key = HashSum.Key.CAD_GENERIC_CERT;
        } else if (fileName.contains("generic_term_cert")) {
            key = HashSum.Key.TERM_GENERIC_CERT;
        } else {
            return;
        }

        HashSum.Preferences.save(context, key, HashSum.calculate(data.toString()));
    }

    /**
     * Reads one byte at a time and splits only on "\n", so "\r" stays in a line. A line is added
     * only when the next non-newline byte arrives, so runs of newlines and trailing newlines add
     * no empty lines: "ab\n\ncd\n" gives ["ab", "cd"]. Empty input gives one empty string.
     */
    public static String[] readCertificateByLines(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1];
        ArrayList<String> certificate = new ArrayList<>();
        boolean isNewLine = false;
        StringBuffer stringBuffer = new StringBuffer();
        while (inputStream.read(buffer) != -1) {
            String data = new String(buffer);
            if (data.equals("\n")) {
                isNewLine = true;
                continue;
            }
            if (isNewLine) {
                certificate.add(stringBuffer.toString());
                stringBuffer = new StringBuffer();
                isNewLine = false;
            }
            stringBuffer.append(data);
        }
        certificate.add(stringBuffer.toString());

        return certificate.toArray(new String[0]);
    }

    /**
     * Filled once when the class loads, from the terminal's list; copyFile compares it against the
     * output file name.
     */
    public static ArrayList<String> notEncryptFiles = AbstractTerminal.getNotEncryptFiles(AbstractTerminal.getNoEncFle_app());

    /**
     * Matches only the three generic certificate names, which take the line-encryption path.
     */
    public static boolean isGenericCert(Files.Name fileName) {
        return fileName == Files.Name.GENERIC_CERT_FILE_ROOT
                || fileName == Files.Name.GENERIC_CERT_FILE_CAD
                || fileName == Files.Name.GENERIC_CERT_FILE_TERM;
    }

    public static boolean isDeviceCert(Files.Name fileName) {
        return fileName == Files.Name.CERT_FILE_ROOT
                || fileName == Files.Name.CERT_FILE_CAD
                || fileName == Files.Name.CERT_FILE_TERM;
    }

    /**
     * Files named in notEncryptFiles are copied as-is, and others go through the cipher stream. If
     * the cipher can't be created or a write to it fails, an IOException is thrown.
     */
    private static void copyFile(InputStream inputStream, OutputStream outputStream,
                                 String fileName) throws IOException {
        // Reads in 64 KiB chunks; each chunk goes either straight to the file or through the
        // cipher stream.
        byte[] buffer = new byte[65536];
        int readSize;
        CipherOutputStream cipherStream = null;
        try {
            if (!notEncryptFiles.contains(fileName)) {
                // The cipher stream wraps the file stream, so the encrypted bytes land in the same
                // output file.
                cipherStream = new CipherOutputStream(outputStream,
                        KeyStoreEncrypter.getInstance().encryptCipher());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
        while ((readSize = inputStream.read(buffer)) != -1) {

            if (notEncryptFiles.contains(fileName)) {
                outputStream.write(buffer, 0, readSize);
                continue;
            }
            try {
                if (cipherStream != null) {
                    cipherStream.write(buffer, 0, readSize);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e);
            }
        }
        // Closing the cipher stream writes the cipher's final block; errors at this step are
        // printed, not thrown.
        try {
            if (cipherStream != null) {
                cipherStream.flush();
                cipherStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
