/*
 * Keeps a set of file names read from a list file in the "conffiles" storage area and reduces the
 * named files to one 20-byte value. calcHash loads the list and, if asked, removes every name that
 * also appears in the exclude list. It then takes the SHA-1 digest of each remaining file and adds
 * the digests byte by byte. FileList walks its names through one shared iterator field, so a
 * getFirstString call must come before any getNextString loop, and an empty string marks the end
 * of the walk.
 */
package com.sdk.common.utils;

import android.content.Context;

import com.torrovik.common.utils.FilesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FileChecker {
    private static final String filesListFileName = "filelist.txt";
    /**
     * The calcHash calls on this instance share this one list, and load clears it on each call.
     */
    private FileList fileList = new FileList(filesListFileName);
    private static final String excludeFilesListFileName = "exclude.txt";

    public FileList getFileList() {
        return fileList;
    }

    /**
     * Names are kept in a HashSet, so duplicate lines collapse into one entry and the iteration
     * order is not defined.
     */
    public class FileList {
        private Set<String> fileNamesSet = new HashSet<>();
        private Iterator iterator;
        private String filesListFileName;

        FileList(String fileName) {
            filesListFileName = fileName;
        }

        public boolean isPresent(String fileName) {
            return fileNamesSet.contains(fileName);
        }

        public void addString(String fileName) {
            fileNamesSet.add(fileName);
        }

        public boolean empty() {
            return fileNamesSet.isEmpty();
        }

        /**
         * This is the only place the iterator is set, so getNextString needs this call first. An
         * empty-string entry reads the same as the end of the list.
         */
        String getFirstString() {
            iterator = fileNamesSet.iterator();
            return getNextString();
        }

        String getNextString() {
            String result = "";
            if (iterator.hasNext()) {
                result = (String) iterator.next();
            }
            return result;
        }

        /**
         * Writes one name per line, each ending in CRLF. Returns false if no writer is obtained or
         * if a write or close throws.
         */
        public boolean save(Context context) {
            FileWriter fileWriter = FilesUtils.getFileWriter(context, "conffiles", filesListFileName, false);
            if (fileWriter == null) return false;
            try {
                for (String fileName : fileNamesSet) {
                    fileWriter.append(fileName);
                    fileWriter.append("\r\n");
                }
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * The set is cleared before reading, so after a failure it is empty or only partly filled.
         * readLine strips the line endings that save writes, so names come back unchanged.
         */
        public boolean load(Context context) {
            fileNamesSet.clear();
            FileReader fileReader = FilesUtils.getFileReader(context, "conffiles", filesListFileName);
            if (fileReader == null) return false;
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String str = null;
            try {
                for (str = bufferedReader.readLine(); str != null; str = bufferedReader.readLine()) {
                    fileNamesSet.add(str);
                }
                bufferedReader.close();
                fileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Walks the other list with its own iterator and removes each name from this set. Names
         * that are not present are ignored.
         */
        void removeStringsListedInAnotherList(FileList anotherList) {
            String str = anotherList.getFirstString();
            while (str != null && !str.isEmpty()) {
                fileNamesSet.remove(str);
                str = anotherList.getNextString();
            }
        }
    }

    /**
     * The results of load are ignored. A missing main list leaves the set empty, and a missing
     * exclude list removes nothing.
     */
    private void loadLists(Context context, boolean needExcludeFiles) {
        fileList.load(context);
        if (needExcludeFiles) {
            FileList excludeFilesList = new FileList(excludeFilesListFileName);
            excludeFilesList.load(context);
            fileList.removeStringsListedInAnotherList(excludeFilesList);
        }
    }

    /**
     * The sum wraps per byte, for example 0xF0 + 0x20 gives 0x10, and it does not depend on order,
     * so the HashSet order does not change the result. Files that cannot be hashed are skipped. An
     * empty list returns the new array untouched.
     */
    public byte[] calcHash(Context context, boolean needExcludeFiles) {
        final int SHA_DIGEST_SIZE = 20;
        byte[] totalHash = new byte[SHA_DIGEST_SIZE];
        loadLists(context, needExcludeFiles);
        String fileName = fileList.getFirstString();
        while (fileName != null && fileName.length() > 0) {
            byte[] currentFileHash = calcFileHash(context, fileName, "SHA-1");
            if (currentFileHash != null) {
                for (int i = 0; i < totalHash.length; ++i) {
                    totalHash[i] += currentFileHash[i];
                }
            }
            fileName = fileList.getNextString();
        }
        return totalHash;
    }

    public static byte[] calcFileHash(Context context, String fileName, String algorithm) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        File file = FilesUtils.getFile(context, "conffiles", fileName);
        if (file == null) return null;
        try (InputStream fis = new FileInputStream(file)) {
            int n = 0;
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1, and zero-length reads add nothing to the digest.
            while (n != -1) {
                n = fis.read(buffer);
                if (n > 0) {
                    digest.update(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return digest.digest();
    }
}
